// Stand-in for the seasonal image CDN that SeasonImagesRoutes fetches from (config key seasonImagesUrl, e.g.
// http://127.0.0.1:8094/seasonal-images/). GET /seasonal-images/<name> answers a blank (transparent) PNG placeholder
// for any name; a size in the name such as "banner-640x120.png" gives an image of that size, else 1x1.
// Run: java stubs/SeasonImages.java [port]   (default 8094, listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SeasonImages {

    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})x(\\d{1,4})");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SeasonImages::handle);
        server.start();
        System.out.println("SeasonImages listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String prefix = "/seasonal-images/";
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(prefix) || path.length() == prefix.length()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = URLDecoder.decode(path.substring(prefix.length()), StandardCharsets.UTF_8);
        int width = 1, height = 1;
        Matcher size = SIZE.matcher(name);
        if (size.find()) {
            width = Math.max(1, Integer.parseInt(size.group(1)));
            height = Math.max(1, Integer.parseInt(size.group(2)));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] bytes = png.toByteArray();
        System.out.println("SeasonImages: " + name + " -> " + width + "x" + height + " PNG");
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
