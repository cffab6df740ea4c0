package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the hall API (a game's server, not rebuilt here), on 127.0.0.1. POST
 * /user/adjustEventUrl answers {"success":true} when an access-token header is present and the
 * body is a JSON object, else {"success":false}; each request is printed and kept.
 * Run: java stubs/HallServer.java [port]
 */
public class HallServer {
    /** The port of the hall URLs in src/main/res/values/strings.xml. */
    public static final int DEFAULT_PORT = 18088;

    /** One request as the hall received it. */
    public static class Request {
        public final com.sun.net.httpserver.Headers headers;
        public final String body;

        Request(com.sun.net.httpserver.Headers headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public HallServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/user/adjustEventUrl", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("access-token");
        String trimmed = body.trim();
        boolean success = "POST".equals(exchange.getRequestMethod()) && token != null
                && trimmed.startsWith("{") && trimmed.endsWith("}");
        received.add(new Request(exchange.getRequestHeaders(), body));
        System.out.println("hall: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " access-token=" + token
                + " user-token=" + exchange.getRequestHeaders().getFirst("user-token")
                + " body=" + body + " -> success " + success);
        byte[] answer = ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new HallServer(port);
        System.out.println("hall stand-in listening on 127.0.0.1:" + port);
    }
}
