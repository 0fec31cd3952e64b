import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, which can't be had: it answers the game's form posts the way
 * the client reads them. The phone reaches it as its HTTP proxy, so it takes the absolute request
 * line a proxy receives. Packs are a purchase: none are sold here, so PACKS answers NO_PACKS
 * unless a test's own call to grantPacks has set some.
 * Start: java -cp target/classes QuizServer [port]
 */
public final class QuizServer implements HttpHandler {
    private final Map<String, String> idsByName = new HashMap<String, String>();
    private final Map<String, String> recordsByName = new HashMap<String, String>();
    private final Map<String, int[]> packsByName = new HashMap<String, int[]>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new QuizServer().start(port);
        System.out.println("Game server stand-in on 127.0.0.1:" + port);
    }

    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Only for tests: the packs this user has bought. */
    public synchronized void grantPacks(String name, int[] packs) {
        packsByName.put(name, packs);
    }

    public synchronized String record(String name) {
        return recordsByName.get(name);
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        String form = body.toString("UTF-8");
        String param = form.startsWith("param=") ? URLDecoder.decode(form.substring(6), "UTF-8") : "";
        byte[] reply = ("<html><body><p>" + answer(param.split("\\|", -1)) + "</p></body></html>").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    synchronized String answer(String[] fields) {
        String command = fields[0];
        if (command.equals("NUEVO_USUARIO") && fields.length >= 3) {
            String id = idsByName.get(fields[1]);
            if (id != null && !id.equals(fields[2])) {
                return "BAD|USERNAME_NON_AVAILABLE|" + freeName(fields[1]);
            }
            idsByName.put(fields[1], fields[2]);
            return "OK";
        }
        if (command.equals("VALIDAR_USUARIO") && fields.length >= 3) {
            return fields[2].equals(idsByName.get(fields[1])) ? "OK" : "BAD|UNREGISTERED_USER";
        }
        // PERFIL names the user at [2], ESTADISTICAS at [1].
        if (command.equals("PERFIL") && fields.length >= 3 || command.equals("ESTADISTICAS") && fields.length >= 2) {
            recordsByName.put(fields[command.equals("PERFIL") ? 2 : 1], join(fields));
            return "OK";
        }
        if (command.equals("PACKS") && fields.length >= 5) {
            int[] packs = packsByName.get(fields[1]);
            if (packs == null) {
                return "OK|NO_PACKS";
            }
            StringBuffer reply = new StringBuffer("OK|" + fields[1] + "|" + fields[4] + "|PACKS");
            for (int i = 0; i < packs.length; i++) {
                reply.append('|').append(packs[i]);
            }
            return reply.toString();
        }
        return "BAD|UNKNOWN_COMMAND";
    }

    private String freeName(String name) {
        int n = 1;
        while (idsByName.containsKey(name + n)) {
            n++;
        }
        return name + n;
    }

    private static String join(String[] fields) {
        StringBuffer text = new StringBuffer(fields[0]);
        for (int i = 1; i < fields.length; i++) {
            text.append('|').append(fields[i]);
        }
        return text.toString();
    }
}
