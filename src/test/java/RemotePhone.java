import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Test helper: the second phone of the two-phone test, in its own JVM as a second phone is. It
 * boots the MIDlet and then takes one command a line on its standard input, answering each with
 * a line that starts with "= ": press KEY, choose ROW, wait STATE MILLIS, answer right|wrong,
 * get FIELD.
 */
public final class RemotePhone {
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        // MIDlet output goes to standard error, leaving standard output to the answer lines.
        System.setOut(System.err);
        Phone.boot();
        // Tells the driver the boot is done.
        out.println("= " + GameCanvas.state);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] word = line.split(" ");
            try {
                // Read before the command runs, so all answers but get give the starting state.
                String result = String.valueOf(GameCanvas.state);
                if (word[0].equals("press")) {
                    Phone.press(Integer.parseInt(word[1]));
                } else if (word[0].equals("choose")) {
                    Phone.choose(Integer.parseInt(word[1]));
                } else if (word[0].equals("wait")) {
                    Phone.waitState(Integer.parseInt(word[1]), Long.parseLong(word[2]));
                } else if (word[0].equals("answer")) {
                    Phone.answer(word[1].equals("right"));
                } else if (word[0].equals("get")) {
                    result = String.valueOf(Phone.get(word[1]));
                }
                out.println("= " + result);
            } catch (Throwable failure) {
                out.println("= failed " + failure + " in state " + GameCanvas.state);
            }
        }
    }
}
