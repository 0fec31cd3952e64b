import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless host, as the phone runs it, and
 * presses keys through the emulator's display, as a player does.
 */
public final class Phone {
    /**
     * These are the key codes the emulator's display takes. The guest phone's press commands use
     * the same numbers.
     */
    public static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    /** Starts the MIDlet once per JVM and passes the advert, splash and start-up questions. */
    public static synchronized void boot() throws Exception {
        // Later calls return at once, and the game goes on from wherever the previous test left
        // it.
        if (started) {
            return;
        }
        started = true;
        // The system class loader makes the MIDlet's GameCanvas the same class these helpers read.
        // Under its own loader, its statics would be a separate copy.
        Headless.main(new String[] {"--usesystemclassloader", "ExtendTorpedoMidlet"});
        long end = System.currentTimeMillis() + 20000;
        // Allows up to 20 s for the display to show its first screen.
        while (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null) {
            Thread.sleep(50);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
        }
        press(SELECT); // leaves the advert
        waitState(10100, 5000); // language, after the splash
        choose(0); // English
        waitState(35, 2000);
        choose(1); // sound off
        waitState(4001, 3000); // title
        press(SELECT);
        waitState(50, 2000);
    }

    /** Picks a row of the menu on screen: down to it, then select. */
    public static void choose(int row) throws InterruptedException {
        waitMenu();
        for (int i = 0; i < row; i++) {
            press(DOWN);
            waitMenu();
        }
        press(SELECT);
    }

    static void waitMenu() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // Waits for the menu to take input again after each move. A time-out here does not fail;
        // the next press still goes.
        while (MenuScreen.state != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** One press and release, then a few frames for the game to act on it. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 40);
    }

    /**
     * A press held for the given time. The puzzle forgets a fire press at its release, so there
     * a key is held over two frames, as a player holds it.
     */
    public static void hold(int keyCode, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Gives the game frames to act before the next key.
        Thread.sleep(200);
    }

    /** A field of the running game, static or of the canvas, private ones too. */
    public static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        // For a static field the canvas argument is ignored, so statics read the same way.
        field.setAccessible(true);
        return field.get(MlearningMidlet.canvas);
    }

    public static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(MlearningMidlet.canvas, value);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** The direction key of answer slot 0 to 3: up, right, down, left. */
    public static int answerKey(int slot) {
        // A slot outside 0 to 3 throws.
        return new int[] {UP, RIGHT, DOWN, LEFT}[slot];
    }

    /** Answers the question on screen, right or wrong, and waits for its feedback to end. */
    public static void answer(boolean right) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.state != 2420 && System.currentTimeMillis() < end) {
            // A reward notice shown instead of the question is cleared with select.
            if (GameCanvas.state == 4600) {
                press(SELECT); // the reward-unlocked notice
            }
            Thread.sleep(20);
        }
        int correct = getInt("correctAnswer");
        // A wrong answer is the next slot round: correct slot 3 gives slot 0.
        press(answerKey(right ? correct : (correct + 1) % 4));
        press(SELECT);
        // 2430 follows a right answer and 2440 a wrong one. It must be shown, then left.
        waitState(right ? 2430 : 2440, 2000);
        waitLeave(right ? 2430 : 2440, 5000);
    }

    /** On first use the game asks for a profile: a one-letter name and the first avatar. */
    public static void profileIfAsked(char letterKey) throws InterruptedException {
        if (GameCanvas.state == 7300) {
            press(letterKey);
            press(SELECT);
            waitState(7500, 2000);
            press(SELECT);
        }
    }

    /** Waits for the main menu, which is state 50 or 55. */
    public static void waitMainMenu() throws InterruptedException {
        if (GameCanvas.state != 50) {
            waitState(55, 3000);
        }
    }

    /** Waits until the state machine has left the given state. */
    public static void waitLeave(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // 2410 also counts as not yet left. On time-out this returns without failing.
        while ((GameCanvas.state == state || GameCanvas.state == 2410) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits until the game's state machine reaches the given state. */
    public static void waitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Fails if the state is not reached in time.
        assertEquals(state, GameCanvas.state);
        Thread.sleep(150); // the new state's first frame does its set-up
    }
}
