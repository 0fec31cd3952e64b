/*
 * Static front for one shared HttpPoster. init creates the poster, send starts a request,
 * isAvailable is polled, and fetchResponse turns the reply into a status: 0 (OK), 1 (connection
 * error), 2 (cancelled), 3 (bad or other reply) or 4 (time-out). splitResponse then breaks the
 * stored reply into its '|'-separated fields. send and cancel need init to have run first.
 */
import java.util.Random;
import java.util.Vector;

public final class ServerSession {
    public static long lastRequestTime;
    public static int status;
    public static HttpPoster request;
    public static String response;

    /**
     * Builds length - 3 random characters from 0-9 and A-Y (nextInt() % 35, folded into 0..34),
     * then appends the current seconds mod 1000 without padding. Example: length 8, when the
     * second count ends in 567, gives five characters plus "567"; when it ends in 007 it gives
     * five plus "7", six in all. A length under 4 gives only the digits.
     */
    public static String generateId(int length) {
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        StringBuffer stringBuilder = new StringBuffer();
        byte value;
        long seconds;
        for (int idx = 0; idx < length - 3; idx++) {
            value = (byte) (random.nextInt() % 35);
            if (value < 0) {
                value *= -1;
            }
            if (value < 10) {
                stringBuilder.append((char) (value + 48));
            } else {
                stringBuilder.append((char) (value - 10 + 65));
            }
        }
        seconds = System.currentTimeMillis() / 1000L % 1000L;
        return stringBuilder.toString() + Long.toString(seconds);
    }

    public static void init() {
        if (request == null) {
            request = new HttpPoster();
        }
    }

    public static void shutdown() {
        if (request != null) {
            cancel();
            request = null;
        }
    }

    public static void cancel() {
        request.cancel();
    }

    public static void send(String s) {
        lastRequestTime = System.currentTimeMillis();
        // A new request clears the time-out left by the last one, so its own reply is read.
        status = 0;
        request.start(s);
    }

    public static boolean isAvailable() {
        long now = System.currentTimeMillis();
        // More than an hour (3600000 ms) since the last send cancels the request and marks a
        // time-out.
        if (now - lastRequestTime > 3600000L) {
            cancel();
            status = 4;
            return false;
        }
        // Returns the worker's done flag, which start sets and closeStreams clears.
        if (request.done) {
            return true;
        }
        return false;
    }

    public static boolean fetchResponse() {
        // A time-out replaces whatever the worker returned.
        if (status != 4) {
            response = request.getResult();
        } else {
            response = "TIME OUT";
        }
        if (response == null) {
            status = 3;
            return false;
        }
        // Only "OK" and "BAD" replies return true, and "BAD" still sets status 3.
        if (response.startsWith("OK")) {
            status = 0;
            return true;
        }
        if (response.startsWith("BAD")) {
            status = 3;
            return true;
        }
        if (response.equals("TIME OUT")) {
            status = 4;
            return false;
        }
        if (response.equals("ERROR CONNECTION")) {
            status = 1;
        } else if (response.equals("ERROR CANCELED")) {
            status = 2;
        } else {
            status = 3;
        }
        return false;
    }

    /**
     * Empty fields are kept: "OK|a||b" gives {"OK","a","","b"}, and an empty reply gives one empty
     * string.
     */
    public static String[] splitResponse() {
        if (response == null) {
            return null;
        }
        Vector parts = new Vector();
		StringBuffer currentPart = new StringBuffer();
		for (int index = 0; index < response.length(); index++) {
			char c;
			if ((c=response.charAt(index)) == '|') {
				parts.addElement(currentPart.toString());
				currentPart = new StringBuffer();
			}else{
				currentPart.append(c);
			}
		}
        parts.addElement(currentPart.toString());
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }
}
