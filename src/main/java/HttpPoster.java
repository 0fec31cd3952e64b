/*
 * Runs one form-encoded POST on a background thread and keeps the extracted reply for callers to
 * poll. start waits for any earlier worker, builds the body and launches run, which calls step
 * every 10 ms. step drives the state field from 0 (prepare) to 1 (send) and then to 2 (connection
 * error), 3 (finished) or 4 (cancelled), and each of those last three closes the connection and
 * ends the thread. The caller may read getResult only once the worker field is cleared, and the
 * raw reply body is copied to lastError before the text between the paragraph tags is kept as the
 * result.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPoster implements Runnable {
    /**
     * Holds -1 until the first start; it is written both by the worker and by callers through
     * cancel.
     */
    private volatile int state = -1;
    private HttpConnection connection;
    private InputStream input;
    private ByteArrayOutputStream buffer;
    private int bufferSize = 64;
    private String result;
    /**
     * Static, so every instance shares it; holds the last raw reply or exception text and is reset
     * to "null" by each start.
     */
    public static String lastError = "null";
    /**
     * Set true by start and set false by closeStreams when a request ends.
     */
    public volatile boolean done;
    private String requestBody;
    private volatile Thread worker;
    private OutputStream output = null;

    // Close open HTTP streams and connections to avoid resource leaks.
    private void closeStreams() {
        // Streams are closed only when a connection was opened, and each close failure is
        // swallowed so the remaining closes still run.
        if (connection != null) {
            try {
                output.close();
            } catch (Exception exception) {}
            try {
                input.close();
            } catch (Exception exception) {}
            try {
                connection.close();
            } catch (Exception exception) {}
        }
        output = null;
        input = null;
        connection = null;
        System.gc();
        done = false;
    }

    public final void start(String param) {
        done = true;
        // Blocks the caller, polling every 10 ms, until any send in progress and any earlier
        // worker have finished, so two workers never share these fields.
        for (; state == 1 || worker != null;) {
            try {
                Thread.yield();
                Thread.sleep(10L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Example: start("42") posts the body param=42.
        requestBody = "param=" + param;
        state = 0;
        lastError = "null";
        worker = new Thread(this);
        worker.start();
    }

    public final void cancel() {
        if (worker == null) {
            return;
        }
        // Only flags the request; the worker acts on it at its next step, and sendRequest keeps a
        // 4 that is set while it runs.
        state = 4;
    }

    /**
     * Returns null while a worker runs, so null means "not finished" as well as "no result".
     */
    public final String getResult() {
        if (worker == null) {
            return result;
        }
        return null;
    }

    public final void run() {
        do {
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } while (!step());
        // Clearing worker lets getResult return the result and lets the next start go ahead.
        worker = null;
    }

    /**
     * Returns true to end the run loop; states 2 to 4 finish here, and after state 1 the finally
     * block in sendRequest has normally moved on to 3.
     */
    private boolean step() {
		switch (state) {
			case 0:
				if (prepare()) {
					return true;
				}
				break;
			case 1:
				sendRequest();
				break;
			case 2:
				closeStreams();
				result = "ERROR CONNECTION";
				return true;
			case 3:
				closeStreams();
				return true;
			case 4:
				closeStreams();
				result = "ERROR CANCELED";
				return true;
		}
        return false;
    }

	private boolean prepare() {
		result = null;
		// With no body the thread ends without sending anything or closing anything.
		if (requestBody == null) {
			return true;
		}else{
			state = 1;
			return false;
		}
	}

	/// for post

    private void sendRequest() {
        try {
            connection = (HttpConnection) Connector.open("http://server.example/test.php", Connector.READ_WRITE);
            connection.setRequestProperty("Content-Type", "//text plain");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", String.valueOf(requestBody.length()));
            output = connection.openOutputStream();
            output.write(requestBody.getBytes(), 0, requestBody.length());
            output.flush();
            // Any status other than 200 ends as a connection error, and the body is not read.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                state = 2;
                return;
            }
            input = connection.openInputStream();
            Thread.yield();
            Thread.sleep(10L);
            buffer = new ByteArrayOutputStream();
            byte[] bs = new byte[bufferSize];
            for (int bytesRead = 0; bytesRead != -1;) {
                Thread.yield();
                Thread.sleep(10L);
                // Zeroing the chunk before each read lets the scan below find where the read bytes
                // end.
                for (int clearIndex = 0; clearIndex < bufferSize; clearIndex++) {
                    bs[clearIndex] = (byte) 0;
                }
                bytesRead = input.read(bs, 0, bufferSize);
                if (bytesRead == -1) {
                    break;
                }
                // Drop trailing zero bytes of the chunk
                int index;
                // With 64-byte chunks, a read of 20 bytes leaves indices 20 to 63 zero, so
                // bytesRead becomes the index of the last non-zero byte plus one; an all-zero
                // chunk keeps the count that read returned.
                for (index = bufferSize - 1; index >= 0; index--) {
                    if (bs[index] != 0) {
                        bytesRead = index + 1;
                        break;
                    }
                }
                buffer.write(bs, 0, bytesRead);
            }
            lastError = buffer.toString();
            // A reply missing either tag throws here, and the catch below turns that into state 2
            // with result still null.
            result = extractPayload(buffer.toString());
        } catch (Exception exception) {
            lastError = exception.toString();
            lastError = lastError + " " + exception.getMessage();
            exception.printStackTrace();
            state = 2;
        } finally {
            buffer = null;
            // A finished send moves to state 3, which ends the loop on the next step(); an error
            // (2) or a cancel (4) made meanwhile is kept.
            if (state == 1) {
                state = 3;
            }
        }
    }

    /**
     * Example: "<html><p>OK|7</p></html>" yields "OK|7".
     */
    private static String extractPayload(String s) {
        return s.substring(s.indexOf("<p>") + 3, s.indexOf("</p>"));
    }
}
