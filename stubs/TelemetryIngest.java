// Stand-in for the Application Insights ingestion endpoint that TelemetryService sends to (config key telemetryUrl,
// e.g. http://127.0.0.1:8093/telemetry/). Accepts POST <anything>/v2/track (gzip or plain, one JSON item per line) and
// answers as the ingest does: {"itemsReceived":n,"itemsAccepted":n,"errors":[]}.
// GET / answers {"count":<items so far>,"items":[<every item received>]} so a run or test can see what arrived.
// Run: java stubs/TelemetryIngest.java [port]   (default 8093, listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class TelemetryIngest {

    private static final List<String> items = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TelemetryIngest::handle);
        server.start();
        System.out.println("TelemetryIngest listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/v2/track")) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            List<String> received = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .filter(line -> !line.isBlank()).map(String::trim).toList();
            synchronized (items) {
                items.addAll(received);
            }
            System.out.println("TelemetryIngest: received " + received.size() + " item(s) on " + path);
            int n = received.size();
            // Every non-blank line counts as both received and accepted, with no JSON parsing or
            // checks. The Application Insights ingestion endpoint instead validates each item,
            // including its instrumentation key, lists any rejected items in errors, and answers
            // with a partial-success or error status.
            send(exchange, 200, "{\"itemsReceived\":" + n + ",\"itemsAccepted\":" + n + ",\"errors\":[]}");
        } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/")) {
            synchronized (items) {
                send(exchange, 200, "{\"count\":" + items.size() + ",\"items\":[" + String.join(",", items) + "]}");
            }
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
