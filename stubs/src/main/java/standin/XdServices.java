// Stand-in for the two outside services the plugin calls, written from its callers: the design-metadata
// API (GET <xd.api.url>/<spec|prototype>/<id>/metadata) and the usage-event ingest API (POST <xd.ingest.url>).
// They are not the real services; the documents and keys are in standin/xd-documents.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XdServices {
    public static final int PORT = 2991;

    private final JSONObject data = new JSONObject(new JSONTokener(
            XdServices.class.getClassLoader().getResourceAsStream("standin/xd-documents.json")));
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public static XdServices start(int port) throws IOException {
        XdServices services = new XdServices();
        services.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        services.server.createContext("/api/", services::metadata);
        services.server.createContext("/ingest", services::ingest);
        services.server.start();
        return services;
    }

    public void stop() {
        server.stop(0);
    }

    /** The events received so far, oldest first. */
    public List<JSONObject> getEvents() {
        return events;
    }

    private void metadata(HttpExchange exchange) throws IOException {
        // /api/<kind>/<id>/metadata
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject document = path.length == 5 && path[4].equals("metadata")
                ? data.getJSONObject("documents").optJSONObject(path[3]) : null;
        if (!keyMatches(exchange, "apiKey")) {
            answer(exchange, 403, "{\"error\":\"wrong api key\"}");
        } else if (document == null || !document.getString("kind").equals(path[2])) {
            answer(exchange, 404, "{\"error\":\"no such document\"}");
        } else if (document.getString("access").equals("public")) {
            answer(exchange, 200, new JSONObject().put("id", path[3]).put("name", document.getString("name"))
                    .put("rendering", new JSONObject().put("url", document.getString("renderingUrl")))
                    .put("publisher", new JSONObject().put("displayName", document.getString("publisher")))
                    .put("lastupdated", document.getString("lastUpdated")).toString());
        } else {
            String scheme = document.getString("access").equals("password") ? "basic" : "bearer";
            exchange.getResponseHeaders().add("www-authenticate", scheme + " realm=\"documents\"");
            answer(exchange, 401, "{\"error\":\"not allowed\"}");
        }
    }

    private void ingest(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!keyMatches(exchange, "ingestKey")) {
            answer(exchange, 403, "{\"error\":\"wrong api key\"}");
            return;
        }
        JSONArray received;
        try {
            received = new JSONObject(body).getJSONArray("events");
            for (int i = 0; i < received.length(); i++) {
                events.add(received.getJSONObject(i));
                System.out.println("Ingest event: " + received.getJSONObject(i));
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"unparsable body\"}");
            return;
        }
        answer(exchange, 200, new JSONObject().put("received", received.length()).toString());
    }

    private boolean keyMatches(HttpExchange exchange, String keyName) {
        return data.getString(keyName).equals(exchange.getRequestHeaders().getFirst("x-api-key"));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // No kept-alive connections, so a client's pool holds none to a stopped stand-in.
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
