// Stand-in for the downloader API (http://downloader-api.example/api/dl/), which these machines can't reach:
// decrypts the posted link, fetches that page and answers the videos it finds, in the JSON that MainActivity reads.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DownloaderApi implements HttpHandler {

    // Starts the stand-in on 127.0.0.1 at a free port; its address is http://127.0.0.1:PORT/api/dl/
    public static HttpServer start() throws IOException {
        return start("/api/dl/", new DownloaderApi());
    }

    static HttpServer start(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> form = new HashMap<>();
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(form.get("key")), "Blowfish"));
            String link = new String(cipher.doFinal(Base64.getMimeDecoder().decode(form.get("text"))), StandardCharsets.UTF_8);
            answer = answer(Jsoup.connect(link).get());
        } catch (Exception e) {
            answer = "{\"status\":\"error\"}";
        }
        respond(exchange, 200, "application/json", answer);
    }

    static String answer(Document page) {
        List<String[]> videos = findVideos(page);
        StringBuilder json = new StringBuilder("{\"status\":\"success\",\"result\":[");
        if (!videos.isEmpty()) {
            Element image = page.selectFirst("meta[property=og:image]");
            Element description = page.selectFirst("meta[property=og:description], meta[name=description]");
            json.append("{\"thumbnail\":").append(quote(image == null ? "" : image.absUrl("content")))
                    .append(",\"title\":").append(quote(page.title()))
                    .append(",\"fulltitle\":").append(quote(description == null ? page.title() : description.attr("content")))
                    .append(",\"urls\":[");
            for (int i = 0; i < videos.size(); i++) {
                json.append(i == 0 ? "" : ",").append("{\"url\":").append(quote(videos.get(i)[0]))
                        .append(",\"ext\":").append(quote(videos.get(i)[1]))
                        .append(",\"resolution\":").append(quote(videos.get(i)[2])).append("}");
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    // The page's videos as {url, ext, resolution}: video and source tags, og:video and links to .mp4 files
    public static List<String[]> findVideos(Document page) {
        Map<String, String> found = new LinkedHashMap<>();
        for (Element element : page.select("video[src], video source[src]")) {
            Element video = element.tagName().equals("video") ? element : element.parent();
            put(found, element.absUrl("src"), video.hasAttr("height") ? video.attr("height") + "p" : "");
        }
        Element height = page.selectFirst("meta[property=og:video:height]");
        for (Element element : page.select("meta[property=og:video], meta[property=og:video:url]")) {
            put(found, element.absUrl("content"), height == null ? "" : height.attr("content") + "p");
        }
        for (Element element : page.select("a[href*=.mp4]")) {
            put(found, element.absUrl("href"), element.text());
        }
        List<String[]> videos = new ArrayList<>();
        for (Map.Entry<String, String> video : found.entrySet()) {
            String path = video.getKey().replaceAll("[?#].*", "");
            String ext = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.substring(path.lastIndexOf('.') + 1) : "mp4";
            videos.add(new String[]{video.getKey(), ext, video.getValue().isEmpty() ? "unknown" : video.getValue()});
        }
        return videos;
    }

    private static void put(Map<String, String> found, String url, String resolution) {
        if (!url.isEmpty() && !found.containsKey(url)) {
            found.put(url, resolution);
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
