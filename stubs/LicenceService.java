// Stand-in for the maker's licence service (config key licenseServiceUrl = http://127.0.0.1:<port>/api).
// It signs nothing and refuses every request: 403 with {"error": "..."} naming the refused method and path.
// Run: java stubs/LicenceService.java [port]   (default 8095, listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceService {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String what = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()).replaceAll("[\"\\\\\\p{Cntrl}]", "");
            byte[] body = ("{\"error\": \"Licence refused: this licence service stand-in grants no licence (" + what + ")\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("LicenceService stand-in refusing every request on 127.0.0.1:" + port);
    }
}
