/*
 * Tests read landingRequests to learn whether the app fetched the landing page again; the count is
 * atomic because the HTTP server runs handle on its own dispatcher thread while tests read it from
 * theirs.
 */
package au.com.torderel.boardroomtycoon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's server, which cannot be had here: a small HTTP server on a free loopback port.
 * The landing page answers with a plain HTML page that names the clientOS and clientOSVersion it was asked
 * with; every other path is 404.
 */
public class GameServer {
    public static final String LANDING = "/View/Pages/Landing/LandingV8.1.aspx";

    private final HttpServer m_httpServer;
    private final AtomicInteger m_landingRequests = new AtomicInteger();

    public GameServer() throws IOException {
        m_httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_httpServer.createContext("/", this::handle);
        m_httpServer.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String body = "<html><body>Not Found</body></html>";
        if (exchange.getRequestURI().getPath().equals(LANDING)) {
            m_landingRequests.incrementAndGet();
            String clientOS = "", clientOSVersion = "";
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue.length == 2 ? keyValue[1] : "";
                if (keyValue[0].equals("clientOS")) {
                    clientOS = value;
                } else if (keyValue[0].equals("clientOSVersion")) {
                    clientOSVersion = value;
                }
            }
            status = 200;
            body = "<html><body><h1>Game</h1><p>clientOS " + clientOS + ", clientOSVersion " + clientOSVersion + "</p></body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String url() {
        return "http://" + m_httpServer.getAddress().getHostString() + ":" + m_httpServer.getAddress().getPort();
    }

    public int landingRequests() {
        return m_landingRequests.get();
    }

    public void stop() {
        m_httpServer.stop(0);
    }
}
