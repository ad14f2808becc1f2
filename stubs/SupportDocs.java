/*
 * Stand-in for the support documentation the AI assistant's support_documentation tool reads: the content
 * search API (GET /contentsearch/v2/search?term=...) and the help site (GET /docs/<page>.html). It searches
 * the help pages kept in stubs/support-docs/ (title and text, by the words of the term).
 * Run: java stubs/SupportDocs.java [port] [pages folder]   (127.0.0.1, default port 18080, folder stubs/support-docs)
 * Config for the server: supportSearchUrl = http://127.0.0.1:<port>/contentsearch/v2/search,
 *                        supportDocsUrl   = http://127.0.0.1:<port>/docs/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class SupportDocs {

    static Path folder;
    static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        folder = Path.of(args.length > 1 ? args[1] : "stubs/support-docs");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("SupportDocs listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/contentsearch/v2/search")) {
            String term = param(ex.getRequestURI().getRawQuery(), "term");
            send(ex, 200, "application/json", search(term));
        } else if (path.startsWith("/docs/") && path.endsWith(".html")
                && Files.isRegularFile(folder.resolve(path.substring(6)).normalize())
                && folder.resolve(path.substring(6)).normalize().startsWith(folder)) {
            send(ex, 200, "text/html; charset=utf-8", Files.readString(folder.resolve(path.substring(6))));
        } else {
            send(ex, 404, "application/json", "{\"error\":\"not found\"}");
        }
    }

    /** Pages holding any word of the term, the most matching words first. */
    static String search(String term) throws IOException {
        String[] words = term.toLowerCase().split("[^\\p{L}\\p{N}]+");
        record Hit(int score, String json) { }
        List<Hit> hits = new ArrayList<>();
        try (Stream<Path> pages = Files.list(folder)) {
            for (Path page : pages.filter(p -> p.toString().endsWith(".html")).sorted().toList()) {
                String html = Files.readString(page);
                String title = first(html, "<title>(.*?)</title>");
                String category = first(html, "name=\"category\" content=\"(.*?)\"");
                String text = first(html, "(?s)<main>(.*?)</main>").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").strip();
                String lower = (title + " " + text).toLowerCase();
                int score = 0;
                for (String w : words) if (w.length() > 2 && lower.contains(w)) score++;
                if (score == 0) continue;
                String snippet = text.length() > 160 ? text.substring(0, 160) + "…" : text;
                hits.add(new Hit(score, "{\"title\":" + q(title) + ",\"category\":" + q(category) + ",\"description\":" + q(snippet)
                    + ",\"url\":" + q("http://127.0.0.1:" + port + "/docs/" + page.getFileName()) + "}"));
            }
        }
        hits.sort((a, b) -> b.score() - a.score());
        return "{\"results\":[" + String.join(",", hits.stream().map(Hit::json).toList()) + "]}";
    }

    static String first(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : "";
    }

    static String param(String query, String name) {
        if (query == null) return "";
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
