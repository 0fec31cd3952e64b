/*
 * Exercises the online menu against a local QuizServer that is set as the HTTP proxy, so the
 * MIDlet's requests reach it. The tests depend on name order: a types the profile "B", b registers
 * it as "B1" after the server reports the name taken, and later tests check B1's records and
 * packs. g and h stop and replace the server on the same port, and h drives ServerSession directly
 * against a bare HttpServer whose replies it sets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The online jobs, through the running MIDlet and the game server's stand-in as its proxy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Reassigned when g restarts the server, so later calls reach the one that is running.
     */
    private static QuizServer server = new QuizServer();
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 yields a free port; the socket is closed again so the server can bind to it.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        server.start(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Another phone has the name this player will ask for.
        server.answer(new String[] {"NUEVO_USUARIO", "B", "OTHERPHONE"});
    }

    @Before
    public void boot() throws Exception {
        // Phone.boot returns at once after its first call, so only the first test here starts the
        // MIDlet.
        Phone.boot();
    }

    /**
     * Main menu row 3, SELECT on 5100, then up to 5 s for the online menu, 8000, while the phone
     * talks to the server.
     */
    private static void toOnlineMenu() throws Exception {
        Phone.waitMainMenu();
        Phone.choose(3);
        Phone.waitState(5100, 2000);
        Phone.press(Phone.SELECT);
        Phone.waitState(8000, 5000);
    }

    @Test
    public void a_profileIsTypedWithMultiTapThenAvatarAndGenderArePicked() throws Exception {
        Phone.choose(3); // Online, with no profile yet
        Phone.waitState(7300, 2000);
        Phone.press(Phone.SELECT); // confirm needs a name
        assertEquals(7300, GameCanvas.state);
        // Multi-tap: a second press of the same key steps A to B, 6 gives M, and * deletes the
        // last letter.
        Phone.press('2');
        Phone.press('2'); // the same key again: A becomes B
        Phone.press('6');
        assertEquals("BM", GameCanvas.nameBuffer.toString());
        Phone.press('*');
        assertEquals("B", GameCanvas.nameBuffer.toString());
        Phone.press(Phone.SELECT);
        Phone.waitState(7500, 2000);
        Phone.press(Phone.RIGHT);
        Thread.sleep(600);
        assertEquals(1, Phone.getInt("avatarIndex"));
        Phone.press(Phone.DOWN); // the gender row
        // On the gender row RIGHT sets avatarIsBoy to 0, and the avatar index moves from 1 to 5
        // with it.
        Phone.press(Phone.RIGHT);
        Thread.sleep(600);
        assertEquals(0, Phone.getInt("avatarIsBoy"));
        assertEquals(5, Phone.getInt("avatarIndex"));
        Phone.press(Phone.SELECT);
        Phone.waitState(5100, 2000);
        assertEquals(1, Phone.getInt("profileCreated"));
    }

    @Test
    public void b_aTakenNameOffersTheSuggestionAndTheNewUserIsRegistered() throws Exception {
        // SELECT on 5100 now reaches the server, which reports B taken; state 8500 shows both B
        // and the suggested B1 in braces.
        Phone.press(Phone.SELECT);
        Phone.waitState(8500, 5000);
        String message = (String) MlearningMidlet.canvas.nameTakenText;
        assertTrue(message, message.contains("{B}") && message.contains("{B1}"));
        // Accepting the suggestion makes B1 the user name, and the server's record holds the
        // generated id and avatar 5 from test a.
        Phone.press(Phone.SELECT);
        Phone.waitState(8000, 5000);
        assertEquals("B1", Phone.get("userName"));
        assertTrue(server.record("B1").startsWith("PERFIL|USUARIO|B1|ID|" + Phone.get("userId") + "|AVATAR|5|"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void c_aKnownUserIsValidated() throws Exception {
        toOnlineMenu();
        assertEquals(1, Phone.getInt("userStatus"));
    }

    @Test
    public void d_packsNoneThenTheGrantedOneInListAndPackMenu() throws Exception {
        // Row 0 with no packs granted ends on 9100; after pack 2 is granted, the same row ends on
        // 9000 and lists Multiplication.
        Phone.choose(0);
        Phone.waitState(9100, 5000);
        Phone.press(Phone.SELECT);
        Phone.waitState(8000, 2000);
        server.grantPacks("B1", new int[] {2});
        GameCanvas.stars = 4;
        Phone.choose(0);
        Phone.waitState(9000, 5000);
        assertTrue(MlearningMidlet.canvas.packsText.endsWith(" Multiplication"));
        assertEquals(4, GameCanvas.stars);
        Phone.press(Phone.SELECT);
        Phone.waitState(8000, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMainMenu();
        Phone.choose(0);
        Phone.waitState(95, 2000);
        // The local pack menu now shows the granted pack after Addition.
        assertArrayEquals(new String[] {"Addition", "Multiplication"}, MenuScreen.options);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void e_statisticsAreSent() throws Exception {
        toOnlineMenu();
        Phone.choose(1);
        Phone.waitState(9600, 5000);
        // The statistics arrive as a line starting with the user name, the id and NIVEL.
        assertTrue(server.record("B1").startsWith("ESTADISTICAS|B1|" + Phone.get("userId") + "|NIVEL|"));
        Phone.press(Phone.SELECT);
        Phone.waitState(8000, 2000);
    }

    @Test
    public void f_theWebPageIsHandedToThePhone() throws Exception {
        Phone.choose(2);
        Thread.sleep(300);
        // The phone opens the page itself and the game stays in the online menu.
        assertEquals(8000, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void g_withTheServerDownTheErrorScreenRetriesOrGoesBack() throws Exception {
        // With the server down, entering online ends on the error screen, 7900, whose SELECT
        // retries against the restarted server.
        server.stop();
        Phone.waitMainMenu();
        Phone.choose(3);
        Phone.waitState(5100, 2000);
        Phone.press(Phone.SELECT);
        Phone.waitState(7900, 5000);
        server = restarted();
        Phone.press(Phone.SELECT); // retry
        Phone.waitState(8000, 5000);
        // A failed statistics request ends on 9500, whose right soft key goes back to the online
        // menu.
        server.stop();
        Phone.choose(1);
        Phone.waitState(9500, 5000);
        Phone.press(Phone.RIGHT_SOFT); // back
        Phone.waitState(8000, 2000);
        server = restarted();
        Phone.press(Phone.RIGHT_SOFT);
    }

    private static QuizServer restarted() throws Exception {
        // A new server on the same port, since the proxy properties still name it.
        QuizServer fresh = new QuizServer();
        fresh.start(port);
        return fresh;
    }

    /** Sends one request through the game's own session (null: the one sent) and waits for its end. */
    private static boolean exchange(String param) throws Exception {
        ServerSession.init();
        if (param != null) {
            ServerSession.send(param);
        }
        // Polls isAvailable for up to 5 s until the request ends, then waits 50 ms more before
        // fetchResponse reports whether a reply was read.
        long end = System.currentTimeMillis() + 5000;
        while (ServerSession.isAvailable() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        return ServerSession.fetchResponse();
    }

    @Test
    public void h_repliesAreReadAsOkBadMissingOrTimedOut() throws Exception {
        Phone.waitMainMenu();
        // %7C is the URL encoding of |. An unknown user is still a reply read (true), with status
        // 3 and the fields BAD and UNREGISTERED_USER.
        assertTrue(exchange("VALIDAR_USUARIO%7CNobody%7C1"));
        assertEquals(3, ServerSession.status);
        assertArrayEquals(new String[] {"BAD", "UNREGISTERED_USER"}, ServerSession.splitResponse());
        assertTrue(exchange("PACKS%7CB1%7C1%7CESTRELLAS%7C0"));
        assertEquals(0, ServerSession.status);
        // A reply without its <p> tags reads as a connection error.
        server.stop();
        HttpServer bare = replying("OK", 0);
        assertFalse(exchange("VALIDAR_USUARIO%7CB1%7C1"));
        assertEquals(1, ServerSession.status);
        bare.stop(0);
        // A request canceled while it is sent ends canceled, though its reply comes.
        bare = replying("<p>OK</p>", 600);
        ServerSession.send("VALIDAR_USUARIO%7CB1%7C1");
        Thread.sleep(200);
        ServerSession.cancel();
        assertFalse(exchange(null));
        assertEquals(2, ServerSession.status);
        // An hour without a reply is a time-out; the next request reads its own reply.
        ServerSession.lastRequestTime -= 3600001L;
        assertFalse(ServerSession.isAvailable());
        assertFalse(ServerSession.fetchResponse());
        assertEquals(4, ServerSession.status);
        assertTrue(exchange("VALIDAR_USUARIO%7CB1%7C1"));
        assertEquals(0, ServerSession.status);
        bare.stop(0);
        ServerSession.shutdown();
    }

    /** In the stand-in's place: a server that answers every post with the text, late by the delay. */
    private static HttpServer replying(final String text, final long delay) throws Exception {
        // Binds the port the proxy properties name, once the QuizServer there has been stopped.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        bare.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getRequestBody().close();
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) { }
                // The length given is a char count; it equals the byte count here only because
                // both texts are ASCII.
                exchange.sendResponseHeaders(200, text.length());
                exchange.getResponseBody().write(text.getBytes());
                exchange.close();
            }
        });
        bare.start();
        return bare;
    }

    @Test
    public void i_splittingKeepsEmptyFieldsAndIdsAreMadeOfDigitsAndCapitals() {
        // Set directly, without a request: four fields come back, with the empty ones kept, even
        // the last.
        ServerSession.response = "OK||B1|";
        assertArrayEquals(new String[] {"OK", "", "B1", ""}, ServerSession.splitResponse());
        String id = ServerSession.generateId(12);
        // For 12 the id is nine digits or capitals A to Y, then one to three digits.
        assertTrue(id, id.matches("[0-9A-Y]{9}[0-9]{1,3}"));
    }
}
