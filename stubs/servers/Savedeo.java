// Stand-in for the savedeo service (https://savedeo.com/download?url=), which these machines can't reach:
// fetches the page at url and answers HTML with one download anchor for each video found on it.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

import java.io.IOException;
import java.net.URLDecoder;

public class Savedeo implements HttpHandler {

    // Starts the stand-in on 127.0.0.1 at a free port; its address is http://127.0.0.1:PORT/download?url=
    public static HttpServer start() throws IOException {
        return DownloaderApi.start("/download", new Savedeo());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>");
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        try {
            String page = URLDecoder.decode(query.substring(query.indexOf("url=") + 4), "UTF-8");
            for (String[] video : DownloaderApi.findVideos(Jsoup.connect(page).get())) {
                html.append("<a data-event=\"download from twitter|").append(Entities.escape(video[1])).append('|')
                        .append(Entities.escape(video[2])).append("\" href=\"").append(Entities.escape(video[0]))
                        .append("\">Download</a>");
            }
        } catch (Exception e) {
            status = 502;
        }
        DownloaderApi.respond(exchange, status, "text/html", html.append("</body></html>").toString());
    }
}
