/*
 * Stand-in for the antenna rotator, a device that the app points over HTTP. It takes
 * GET /tracker?el=E&az=A with az 0 to 360 and el 0 to 90, prints the position and answers "OK";
 * a missing or out-of-range el or az gets an error sentence instead.
 * Run: java stubs/Rotator.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Rotator {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/tracker", Rotator::tracker);
        server.start();
        System.out.println("rotator listening on 127.0.0.1:" + args[0]);
    }

    static void tracker(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String reply;
        try {
            int el = Integer.parseInt(query.get("el")), az = Integer.parseInt(query.get("az"));
            if (el < 0 || el > 90 || az < 0 || az > 360)
                throw new NumberFormatException();
            System.out.println("position el=" + el + " az=" + az);
            reply = "OK";
        } catch (NumberFormatException e) {
            reply = "Rotator error: needs el 0 to 90 and az 0 to 360";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
