/*
 * Runs a worker thread that registers a Bluetooth serial-port service, waits for one client, then
 * swaps UTF strings with it in turns, reading one and then writing one. The static state field
 * drives run: 0 sets up, 1 accepts, 2 and 3 exchange, and 4 to 6 add an error code to messages and
 * end the loop. Received strings and error codes queue in messages, which the UI drains through
 * nextMessage, while outgoing text goes through the one-slot outgoingMessage and is replaced by an
 * idle string when the slot is empty. stop and the finally block of run both call cleanup.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth server that waits for a client and exchanges messages with it.
 */

public final class BluetoothServer
        implements Runnable {
    /**
     * Names the game service in the URL opened by setup; the client searches for this same UUID,
     * so both sides must keep it identical.
     */
    public static final UUID serviceUuid = new UUID("76b4d249fb8844d6a756ec265dd1f6a1", false);
    /**
     * Static, so every instance shares it, and nextMessage reads it from the UI thread while the
     * worker writes it.
     */
    public static int state;
    public DataInputStream input;
    public DataOutputStream output;
    public StreamConnection connection;
    private ServiceRecord serviceRecord;
    private LocalDevice localDevice;
    public StreamConnectionNotifier notifier;
    public Thread thread;
    public boolean running;
    public Vector messages;
    /**
     * Holds one message only: queuing again before the next exchange overwrites the unsent one.
     */
    public static String outgoingMessage;
    
    
    /**
     * Closing the notifier and streams here breaks a blocking accept or read in run. thread is left
     * for run to clear, so a start that follows waits for that worker.
     */
    public final void stop() {
        running = false;
        cleanup();
    }
    
    
    /**
     * Waits for any earlier worker to end, since two workers would share the static state and the
     * same streams, then resets state so setup runs again.
     */
    public final void start() {
        
        if (thread != null) {
            try {
                thread.join();
                
                while (thread != null) {
                    Thread.sleep(100);
                }
            } catch (Exception ex) { }
        }
        
        state = 0;
        messages = new Vector();
        running = true;
        thread = new Thread(this);
        thread.start();
    }
    
    
    public final void run() {
        try {
            try {
                Thread.sleep(10L);
            } catch (Exception e) { }
            
            while (running) {
                // Each case either moves state forward or sets an error state; the error cases
                // clear running, so the loop stops after adding one error code.
                switch (state) {
                    
                    case 0:
                        try {
                            setup();
                        } catch (Exception ex) {
                            state = 4;
                        }
                        break;
                        
                    case 1:
                        try {
                            // Blocks until a client connects; stop closes the notifier, which
                            // makes this throw and sets state 6.
                            acceptConnection();
                        } catch (Exception ex) {
                            state = 6;
                        }
                        break;
                        
                    case 2:
                        try {
                            // The client writes first and then reads, so reading first here keeps
                            // the two sides in step; if both read first, each would block waiting
                            // for the other.
                            receiveMessage();
                            sendPending();
                        } catch (Exception ex) {
                            state = 5;
                        }
                        break;
                        
                    case 3:
                        // Re-queued on every pass, so the closing notice overwrites any other
                        // queued message and is sent on each exchange until an error ends the
                        // loop.
                        setOutgoingMessage("CERRANDO_SERVER");
                        try {
                            receiveMessage();
                            sendPending();
                        } catch (Exception ex) {
                            state = 5;
                        }
                        break;
                        
                    case 4:
                        messages.addElement("ERROR_INICIAL");
                        running = false;
                        break;
                        
                    case 5:
                        messages.addElement("ERROR_EN_COMUNICACION");
                        running = false;
                        break;
                        
                    case 6:
                        messages.addElement("CLIENTE_ERROR");
                        running = false;
                        break;
                }
            }
        } catch (Exception e) {
            messages.addElement("ERROR_DESCONOCIDO");
            running = false;
        } finally {
            // Cleared before cleanup so the polling loop in start can see that this worker is
            // finishing.
            thread = null;
            cleanup();
        }
    }
    
    
    /**
     *  Gets the next relevant status message to be displayed by the server.
     *
     * @return
     */
    public final String nextMessage() {
        
        // Fixed status strings for the setup and waiting steps, returned without touching the
        // queue.
        if (state == 0) {
            return "CREANDO_SERVER";
        }
        
        if (state == 1)
        {
            return "ESPERANDO_CLIENTES";
        }
        
        int i = 0;
        
        if (messages != null) {
            i = messages.size();
        }
        // Idle strings are dropped from the front until another string is found. For example, the
        // queue [CLIENTE_IDLE, CLIENTE_IDLE, OK] returns OK and leaves it empty, while
        // [CLIENTE_IDLE] alone returns CLIENTE_IDLE.
        if (i > 0) {
            String s = "";
            // Skip idle messages from the client
            while (0 < messages.size()) {
                s = (String)messages.elementAt(0);
                
                messages.removeElementAt(0);
                if (!s.equals("CLIENTE_IDLE")) {
                    break;
                }
            }
            
            return s;
        }
        
        return null;
    }
    
    
    public final void clearMessages() {
        messages.removeAllElements();
    }
    
    
    /**
     * Queues up a message string to be sent on the next interaction with the client.
     *
     * @param s
     */
    public static void setOutgoingMessage(String s) {
        
        // A null argument is ignored, so it cannot clear a message already queued.
        if (s != null) {
            outgoingMessage = s;
        }
    }
    
    
    private void sendPending()
            throws Exception {
        
        if (outgoingMessage != null) {
            // Taken off the queue before the write, so a message queued during it is kept.
            String message = outgoingMessage;
            outgoingMessage = null;
            output.writeUTF(message);
            output.flush();
        } else {
            output.writeUTF("SERVER_IDLE");
            output.flush();
        }
    }
    
    
    private void receiveMessage() throws Exception {
        
        String s;
        
        // readUTF blocks until a whole string arrives and throws EOFException at end of stream
        // instead of returning null, so a lost client ends in state 5.
        if ((s = input.readUTF()) != null) {
            messages.addElement(s);
        }
    }
    
    
    /**
     * Makes the device discoverable and registers the game service.
     *
     * @exception Exception
     */
    private void setup() throws Exception {
        
        localDevice = LocalDevice.getLocalDevice();
        // General discoverable mode lets a client running a GIAC inquiry find this device.
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        // The btspp scheme with localhost makes this a serial-port server notifier, and the name
        // parameter becomes the service name in its record.
        notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + serviceUuid + ";name=Servidor M_learning Game;authorize=false");
        serviceRecord = localDevice.getRecord(notifier);
        DataElement dataelement = new DataElement(DataElement.DATSEQ);
        
        // The client asks for this same attribute id in its service search.
        serviceRecord.setAttributeValue(0x2344, dataelement);
        serviceRecord.setDeviceServiceClasses(4194304);
        state = 1;
    }
    
    
    /**
     * Waits for a client and opens the data streams.
     *
     * @exception Exception
     */
    private void acceptConnection() throws Exception {
        
        // Under JSR-82 the service record becomes visible to searching clients once acceptAndOpen
        // is called.
        connection = (StreamConnection)notifier.acceptAndOpen();
        
        RemoteDevice.getRemoteDevice(connection);
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
        state = 2;
    }
    
    
    /**
     * Streams are closed before the connection and the notifier last; each close is guarded so one
     * failure does not skip the rest, and fields are nulled so a second call closes nothing twice.
     */
    private void cleanup() {
        
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) { }
            input = null;
        }
        
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) { }
            output = null;
        }
        
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) { }
            connection = null;
        }
        if (notifier != null) {
            try {
                notifier.close();
            } catch (Exception e) { }
            notifier = null;
        }
        localDevice = null;
        serviceRecord = null;
        System.gc();
    }
}
