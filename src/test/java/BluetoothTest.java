/*
 * Plays a Bluetooth quiz match between two phones. The host game runs in this JVM through Phone,
 * and a second JVM started from RemotePhone plays the guest, steered by one-line commands on its
 * standard input. The emulated radio server starts here before either phone, and both phones point
 * at its registry on localhost. The tests depend on name order, each leaving both phones where the
 * next one expects them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two phones over BlueCove's emulated Bluetooth: this JVM is the host phone, a second JVM
 * (RemotePhone) the guest. Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    private static Process guest;
    private static PrintStream toGuest;
    private static BufferedReader fromGuest;

    @BeforeClass
    public static void startRadioAndPhones() throws Exception {
        com.intel.bluetooth.emu.EmuServer.main(new String[0]);
        // Set before Phone.boot so the host's BlueCove stack uses the emulator; the guest gets the
        // same settings as -D options.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        Phone.boot();
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-cp", System.getProperty("java.class.path"), "RemotePhone");
        // Only standard error goes to the log file; standard output stays a pipe because it
        // carries the guest's answers.
        builder.redirectError(new File("target/guest-phone.log"));
        guest = builder.start();
        toGuest = new PrintStream(guest.getOutputStream(), true);
        fromGuest = new BufferedReader(new InputStreamReader(guest.getInputStream()));
        // A null command sends nothing and only waits for the guest's first answer, so no test
        // starts before the guest is ready.
        guest(null);
    }

    @AfterClass
    public static void stopGuest() {
        guest.destroy();
    }

    /** Sends a command to the guest phone and returns its answer. */
    private static String guest(String command) throws Exception {
        if (command != null) {
            toGuest.println(command);
        }
        // Other lines are skipped until one starts with "= ", and "= 7300" returns "7300";
        // readLine gives null only once the guest's output has closed.
        for (String line; (line = fromGuest.readLine()) != null;) {
            if (line.startsWith("= ")) {
                if (line.startsWith("= failed")) {
                    throw new AssertionError("guest: " + line);
                }
                return line.substring(2);
            }
        }
        throw new AssertionError("the guest phone ended");
    }

    /** Host: two players, host, first pack; guest: two players, join. Both reach the question. */
    private static void meet() throws Exception {
        Phone.waitMainMenu();
        // Host: row 1 of the main menu, a profile if asked, row 0 on state 5200, the first pack on
        // 95, then up to 10 s for state 6300.
        Phone.choose(1);
        Phone.profileIfAsked('2');
        Phone.waitState(5200, 2000);
        Phone.choose(0);
        Phone.waitState(95, 2000);
        Phone.choose(0);
        Phone.waitState(6300, 10000);
        guest("choose 1");
        // On first use the guest also reaches 7300: it types key 3, confirms, and confirms the
        // avatar on 7500, as Phone.profileIfAsked does for the host.
        if (guest("get state").equals("7300")) {
            guest("press " + (int) '3');
            guest("press -5");
            guest("wait 7500 2000");
            guest("press -5");
        }
        guest("wait 5200 2000");
        // Row 1 on state 5200 makes the guest join; its 60-second wait covers the search and the
        // connection.
        guest("choose 1");
        guest("wait 2420 60000");
        Phone.waitState(2420, 10000);
    }

    private static void bothAsking() throws Exception {
        guest("wait 2420 10000");
        Phone.waitState(2420, 10000);
    }

    @Test
    public void a_sixteenQuestionsPlayedByBothEndInTheResultAndTheSavedProgressReturns() throws Exception {
        GameCanvas.stars = 3;
        meet();
        // The names come from the one-letter profiles typed in meet: key 2 pressed once gives the
        // host A, and key 3 gives the guest D.
        assertEquals("D", GameCanvas.opponentName);
        assertEquals("A", guest("get opponentName"));
        assertEquals(Phone.get("firstMultiplayerQuestion"), Integer.valueOf(guest("get firstMultiplayerQuestion")));
        // Traced scores: the host answers right on questions 0, 4, 6, 8, 10, 12 and 14, for 7
        // points; the guest answers the eight odd ones and question 2, for 9 points, as asserted
        // below.
        for (int question = 0; question < 16; question++) {
            bothAsking();
            if (question == 2) {
                // The host's wrong answer locks it out; the guest may still answer.
                Phone.answer(false);
                bothAsking();
                assertFalse((Boolean) Phone.get("playerCanAnswer"));
                // The host's right key and SELECT must leave it on the question, because the
                // lock-out holds.
                Phone.press(Phone.answerKey(Phone.getInt("correctAnswer")));
                Phone.press(Phone.SELECT);
                assertEquals(2420, GameCanvas.state);
                guest("answer right");
            } else if (question % 2 == 1) {
                // The guest's answer counts once the host has refereed it.
                guest("answer right");
            } else {
                Phone.answer(true);
            }
        }
        Phone.waitState(2610, 10000);
        guest("wait 2610 10000");
        assertEquals(7, GameCanvas.playerScore);
        assertEquals(9, GameCanvas.opponentScore);
        assertEquals(4, ((byte[]) Phone.get("packResults"))[0]);
        assertEquals(1, Phone.getInt("multiplayerLosses"));
        assertEquals("9", guest("get playerScore"));
        assertEquals("7", guest("get opponentScore"));
        assertEquals("1", guest("get multiplayerWins"));
        // After 2.5 s both links must be closed: the host's server is null and the guest prints
        // its client as null.
        Thread.sleep(2500);
        assertNull(GameCanvas.server);
        assertEquals("null", guest("get client"));
        Phone.press(Phone.SELECT);
        Phone.waitState(55, 2000);
        guest("press -5");
        guest("wait 55 2000");
        // Back on the menu the stars are the 3 set at the start, and packResults[0] has gone from
        // 4 to 3.
        assertEquals(3, GameCanvas.stars);
        assertEquals(3, ((byte[]) Phone.get("packResults"))[0]);
        assertFalse(GameCanvas.multiplayerGame);
    }

    @Test
    public void b_theBackKeyInARoundLeavesAndTheOtherPhoneIsToldTheLinkIsLost() throws Exception {
        meet();
        // -7 is the right soft key: the guest leaves to the main menu, and within 10 s the host
        // shows 5900, the state test d reaches through handleServerError with
        // ERROR_EN_COMUNICACION.
        guest("press -7");
        guest("wait 50 2000");
        Phone.waitState(5900, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(50, 2000);
    }

    @Test
    public void c_withNoHostTheSearchEndsOnItsScreen() throws Exception {
        // Nobody is hosting, so the guest's join ends on 6500, the state test d maps to
        // NO_SERVIDORES_DISPONIBLES.
        guest("choose 1");
        guest("wait 5200 2000");
        guest("choose 1");
        guest("wait 6500 60000");
        guest("press -7");
        guest("wait 50 2000");
    }

    /**
     * Invokes a private one-argument GameCanvas method on the live canvas, so message parsing can
     * be fed text without a second phone.
     */
    private static Object call(String name, Class<?> type, Object argument) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(MlearningMidlet.canvas, argument);
    }

    @Test
    public void d_gameDataAndErrorMessagesAreRead() throws Exception {
        assertTrue((Boolean) call("parseGameData", String.class, "DATOS|Ana|1|84"));
        assertEquals(1, Phone.getInt("currentPack"));
        assertEquals("Ana", GameCanvas.opponentName);
        // Pack 1 has 100 questions: a round of sixteen may start at 84 at the latest.
        assertFalse((Boolean) call("parseGameData", String.class, "DATOS|Ana|1|85"));
        assertFalse((Boolean) call("parseGameData", String.class, "DATOS|Ana|7|10"));
        assertFalse((Boolean) call("parseGameData", String.class, "DATOS|Ana|1"));
        // Unlike ServerSession.splitResponse, this split drops the trailing empty field:
        // "SELECCION|3|" gives two parts.
        String[] parts = (String[]) call("splitMessage", String.class, "SELECCION|3|");
        assertEquals(2, parts.length);
        assertEquals("3", parts[1]);
        String[][] clientErrors = {{"CERRANDO_SERVER", "6200"}, {"NO_SERVIDORES_DISPONIBLES", "6500"},
                {"ERROR_INICIAL", "6600"}, {"ERROR_EN_COMUNICACION", "6700"}, {"ERROR_DESCONOCIDO", "6800"}};
        String[][] serverErrors = {{"ERROR_INICIAL", "5700"}, {"CLIENTE_ERROR", "5800"},
                {"ERROR_EN_COMUNICACION", "5900"}, {"ERROR_DESCONOCIDO", "6000"}};
        Phone.waitMainMenu();
        for (String[] error : clientErrors) {
            assertTrue((Boolean) call("handleClientError", String.class, error[0]));
            assertEquals(Integer.parseInt(error[1]), GameCanvas.state);
        }
        for (String[] error : serverErrors) {
            assertTrue((Boolean) call("handleServerError", String.class, error[0]));
            assertEquals(Integer.parseInt(error[1]), GameCanvas.state);
        }
        // An unknown code returns false; the last screen set, 6000, is then left with the right
        // soft key.
        assertFalse((Boolean) call("handleClientError", String.class, "SERVER_IDLE"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(50, 2000);
    }

    @Test
    public void e_aServerOrClientStoppedAndStartedAgainWaitsForItsOldWorker() throws Exception {
        Phone.waitMainMenu();
        BluetoothServer server = new BluetoothServer();
        server.start();
        long end = System.currentTimeMillis() + 10000;
        // Polls the static state for up to 10 s until it reads 1, so the stop below meets a worker
        // that is already running.
        while (BluetoothServer.state != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        server.stop(); // the worker is still in its accept
        server.start();
        Thread.sleep(1000);
        assertEquals("ESPERANDO_CLIENTES", server.nextMessage());
        server.stop();
        BluetoothClient client = new BluetoothClient();
        client.start();
        Thread.sleep(500);
        client.stop(); // the worker is still searching
        client.start();
        end = System.currentTimeMillis() + 60000;
        while (client.running && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Exactly one message follows, so the stopped first search adds no result of its own.
        assertEquals("NO_SERVIDORES_DISPONIBLES", client.nextMessage());
        assertNull(client.nextMessage());
    }
}
