/*
 * Counts credits per device in memory: a request to /credit credits imei1, or advertising_id when
 * imei1 is empty, and answers with the new total, or 400 when both are empty; total lets tests
 * read the counts.
 */
package credit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's impression credit server, which is not part of this program. A POST to
 * /credit credits the device that its form names (imei1, else advertising_id) once, prints the credit
 * and answers with that device's total. Start: java stubs/server/credit/CreditServer.java [port]
 */
public class CreditServer {

    private final Map<String, Integer> totals = new ConcurrentHashMap<>();
    private final HttpServer server;

    public CreditServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/credit", this::credit);
        server.start();
    }

    public int total(String device) {
        return totals.getOrDefault(device, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void credit(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        String device = form.getOrDefault("imei1", "");
        if (device.isEmpty()) {
            device = form.getOrDefault("advertising_id", "");
        }
        String answer = "no device named";
        int status = 400;
        if (!device.isEmpty()) {
            int total = totals.merge(device, 1, Integer::sum);
            System.out.println("credited " + device + ", total " + total);
            answer = String.valueOf(total);
            status = 200;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new CreditServer(port);
        System.out.println("credit server on localhost:" + port);
    }
}
