import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Bluetooth client that looks for the game server and exchanges messages with it.
 */
public final class BluetoothClient implements Runnable {
    
    /**
     * State machine shared by all instances: 0 connecting, 1 exchanging messages, 2 no server
     * found, 3 closing, 4 setup failed, 5 communication failed.
     */
    public static int state;
    private LocalDevice localDevice;
    public boolean running;
    public Thread thread;
    public Vector foundDevices;
    public Vector serviceRecords;
    public DiscoveryAgent discoveryAgent;
    private boolean inquiryDone;
    private boolean serviceSearchDone;
    private RemoteDevice remoteDevice;
    private ServiceRecord serviceRecord;
    public DataInputStream input;
    public DataOutputStream output;
    public StreamConnection connection;
    public Vector messages;
    public static String outgoingMessage;
    
    
    /**
     * Asynchronously starts the connection with the server object.
     */
    public final void start() {
        // Waits for any previous thread to finish. run clears thread in its finally block, so this
        // loop ends once that thread has exited.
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
    
    
    /**
     * cleanup closes the streams from this thread; a read blocked in run then fails and ends the
     * loop. thread is left for run to clear, so a start that follows waits for that worker.
     */
    public final void stop() {
        running = false;
        cleanup();
    }
    
    
    public final void run() {
        try {
            while (running) {
                
                try {
                    // A short sleep each pass stops the loop from spinning at full speed.
                    Thread.sleep(10L);
                } catch (Exception e) { }
                
                switch (state) {
                    
                    case 0:
                        try {
                            // connect blocks until discovery finishes and sets state 1 or 2
                            // itself; any exception becomes state 4.
                            connect();
                        } catch (Exception ex) {
                            state = 4;
                        }
                        break;
                        
                    case 1:
                        try {
                            // Each pass sends exactly one message and then reads exactly one
                            // reply, so the two sides stay in lockstep with the server's
                            // receive-then-send order.
                            sendPending();
                            receiveMessage();
                        } catch (Exception ex) {
                            state = 5;
                        }
                        break;
                        
                    case 2:
                        // States 2, 4 and 5 each queue one status string and stop the loop; the
                        // finally block then releases the resources.
                        messages.addElement("NO_SERVIDORES_DISPONIBLES");
                        running = false;
                        break;
                        
                    case 3:
                        // Closing keeps resending the close notice on every pass until sending
                        // fails or running is cleared from outside.
                        setOutgoingMessage("CERRANDO_CLIENTE");
                        
                        try {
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
                }
            }
        } catch (Exception e) {
            messages.addElement("ERROR_DESCONOCIDO");
            running = false;
        } finally {
            // Clearing thread here is what releases a waiting start call.
            thread = null;
            cleanup();
        }
    }
    
    
    /**
     *  Gets the next relevant status message to be displayed by the client.
     *
     * @return
     */
    public final String nextMessage() {
        
        // While connecting, a fixed status is returned and the queue is left untouched.
        if (state == 0) {
            return "BUSCANDO_SERVICIO";
        }
        int i = 0;
        
        if (messages != null) {
            i = messages.size();
        }
        if (i > 0) {
            String s = "";
            // Skip idle messages from the server
            while (0 < messages.size()) {
                s = (String)messages.elementAt(0);
                messages.removeElementAt(0);
                if (!s.equals("SERVER_IDLE")) {
                    break;
                }
            }
            return s;
        }
        return null;
    }
    
    
    /**
     * Empties out the buffered messages sent from the remote device.
     */
    public final void clearMessages() {
        messages.removeAllElements();
    }
    
    
    /**
     * Queues up a message string to be sent on the next interaction with the server.
     * @param message
     */
    public static void setOutgoingMessage(String message) {
        
        // A null message is ignored, so it cannot cancel one that is already queued.
        if (message != null) {
            outgoingMessage = message;
        }
    }
    
    
    /**
     * Sends the outgoing message, if any.  Otherwise, it sends a default message.
     * @throws Exception
     */
    private void sendPending() throws Exception {
        
        // With nothing queued, an idle marker is sent so the server's blocking read always gets a
        // message.
        if (outgoingMessage != null) {
            // Taken off the queue before the write, so a message queued during it is kept.
            String message = outgoingMessage;
            outgoingMessage = null;
            output.writeUTF(message);
            output.flush();
        } else {
            output.writeUTF("CLIENTE_IDLE");
            output.flush();
        }
    }
    
    
    /**
     * Reads a message from the server and adds it to the queue of available
     * received messages.  It assumes a data input stream exists.
     * @throws Exception
     */
    private void receiveMessage() throws Exception {
        
        String s;
        
        // readUTF throws at end of stream rather than returning null, so a dropped link reaches
        // the caller's catch block.
        if ((s = input.readUTF()) != null) {
            messages.addElement(s);
        }
    }
    
    /**
     * Initializes and connects with the server.
     * @throws Exception
     */
    private void connect() throws Exception {
        
        // Discover the devices in range.
        foundDevices = new Vector();
        serviceRecords = new Vector();
        localDevice = LocalDevice.getLocalDevice();
        inquiryDone = false;
        
        // Discovery is asynchronous; the listener sets inquiryDone, and this thread polls it every
        // 20 ms.
        startInquiry();
        
        while (!inquiryDone) {
            
            try {
                Thread.sleep(20);
            } catch (Exception e) { }
        }
        
        int i;
        
        // With no devices in range, the state becomes 2 and no service search is made.
        if ((i = foundDevices.size()) <= 0) {
            //No devices were found.
            state = 2;
            return;
        }
        
        //Look for attribute 0x2344
        int j[] = new int[1];
        // Only this attribute is requested in the returned service records.
        j[0] = 0x2344;
        
        UUID[] uuids = new UUID[2];
        uuids[0] = new UUID(0x1101);
        // A record must match both UUIDs, so only devices offering this game's service qualify.
        uuids[1] = BluetoothServer.serviceUuid;
        
        //Use the first device that offers the service
        for(int k = 0; k < i; k++) {
            // The records are cleared before each device, so a record found can only belong to the
            // current device.
            serviceRecords.removeAllElements();
            serviceSearchDone = false;
            remoteDevice = (RemoteDevice)foundDevices.elementAt(k);
            
            // Only one search runs at a time: the loop waits for serviceSearchDone before moving
            // to the next device.
            discoveryAgent.searchServices(j, uuids, remoteDevice, new DiscoveryListener() {
                public final void deviceDiscovered(RemoteDevice r, DeviceClass c) {
                    if (foundDevices.indexOf(r) == -1) {
                        foundDevices.addElement(r);
                    }
                }
                
                public final void inquiryCompleted(int i) {
                    setInquiryDone(BluetoothClient.this, true);
                }
                
                public final void servicesDiscovered(int transID, ServiceRecord[] records) {
                    for (int i1 = 0; i1 < records.length; i1++) {
                        serviceRecords.addElement(records[i1]);
                    }
                }
                
                public final void serviceSearchCompleted(int transID, int responseCode) {
                    setServiceSearchDone(BluetoothClient.this, true);
                }
            });
            
            while (!serviceSearchDone) {
                
                try {
                    Thread.sleep(20);
                } catch (Exception e) { }
            }
            
            // The first device with a matching record wins; the devices after it are not searched.
            if(serviceRecords.size() > 0) {
                break;
            }
        }
        
        if (serviceRecords.size() <= 0) {
            state = 2;
            return;
        }
        
        // Connect to the server by using the first service record.
        serviceRecord = (ServiceRecord)serviceRecords.elementAt(0);
        String s;
        
        // Asks for an unauthenticated, unencrypted URL where the client is not required to be
        // master.
        if ((s = serviceRecord.getConnectionURL(0, false)) == null) {
            state = 2;
            return;
        }
        connection = (StreamConnection)Connector.open(s);
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
        state = 1;
    }
    
    
    /**
     * Initiates a search for all Bluetooth devices in range.
     * @throws Exception
     */
    private void startInquiry() throws Exception {
        
        // The agent is kept in a field because connect uses it afterwards to search for services.
        discoveryAgent = localDevice.getDiscoveryAgent();
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, new DiscoveryListener() {
            public final void deviceDiscovered(RemoteDevice r, DeviceClass c) {
                if (foundDevices.indexOf(r) == -1) {
                    foundDevices.addElement(r);
                }
            }
            
            public final void inquiryCompleted(int i) {
                setInquiryDone(BluetoothClient.this, true);
            }
            
            public final void servicesDiscovered(int transID, ServiceRecord[] records) {
                for (int i1 = 0; i1 < records.length; i1++) {
                    serviceRecords.addElement(records[i1]);
                }
            }
            
            public final void serviceSearchCompleted(int transID, int responseCode) {
                setServiceSearchDone(BluetoothClient.this, true);
            }
        });
    }
    
    
    /**
     * Disconnects and releases all resources readied by the client.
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
        // Every field is cleared, so a later start must rediscover devices from scratch.
        localDevice = null;
        serviceRecord = null;
        remoteDevice = null;
        discoveryAgent = null;
        serviceRecords = null;
        foundDevices = null;
        System.gc();
    }
    
    
    /**
     * Static setters let the anonymous listeners set the private flags of the client that created
     * them.
     */
    public static boolean setInquiryDone(BluetoothClient client, boolean inquiryDone) {
        client.inquiryDone = inquiryDone;
        return inquiryDone;
    }
    
    
    public static boolean setServiceSearchDone(BluetoothClient client, boolean serviceSearchDone) {
        client.serviceSearchDone = serviceSearchDone;
        return serviceSearchDone;
    }
}
