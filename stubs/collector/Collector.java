// Stand-in for AppLog's collection server (not to be had): a small HTTP server on a loopback port of
// the caller's choosing (0 for any free one). POST /log keeps each batch (its JSON, or the raw bytes
// when it is not JSON, as an encrypted batch is) and answers {"message":"success"}; GET /config
// answers the config it was given; POST /bind answers the ids it received.
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Collector {
    private final HttpServer server;
    /** Each batch received: a JSONObject, or a byte[] when it was not JSON. */
    public final List<Object> batches = new CopyOnWriteArrayList<>();
    public volatile String config = "{}";

    public Collector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/log", exchange -> {
            byte[] body = read(exchange);
            try {
                batches.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                batches.add(body);
            }
            answer(exchange, "{\"message\":\"success\"}");
        });
        server.createContext("/config", exchange -> answer(exchange, config));
        server.createContext("/bind", exchange -> answer(exchange, new String(read(exchange), StandardCharsets.UTF_8)));
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
