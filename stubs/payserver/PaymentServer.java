// Stand-in for the game's payment server (not in this repo): a small HTTP server on 127.0.0.1.
// POST /generate hands out a new invoice as {"invoice":"<id>"}; POST /verify answers "success"
// when the posted invoice was handed out by /generate, else "fail".
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentServer {

    private final HttpServer server;
    private final Set<String> invoices = ConcurrentHashMap.newKeySet();

    private PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/generate", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String invoice = UUID.randomUUID().toString();
                invoices.add(invoice);
                reply(ex, "application/json", "{\"invoice\":\"" + invoice + "\"}");
            }
        });
        server.createContext("/verify", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String invoice = form(ex).get("invoice");
                reply(ex, "text/plain", invoice != null && invoices.contains(invoice) ? "success" : "fail");
            }
        });
        server.start();
    }

    public static PaymentServer start() throws IOException {
        return new PaymentServer();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
