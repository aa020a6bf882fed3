// Stand-in for the game's backend servers: the ad config server, the analytics whitelist, and the
// analytics and purchase-event uploads. One small HTTP server on 127.0.0.1. The code's own URLs stay
// as written; the JVM settings http.proxyHost/http.proxyPort point them at this server.
// A request for http://HOST/PATH is answered with the file DIR/HOST/PATH when it exists, or with
// {"data":{}} ("unchanged") when its lastModified parameter equals the file's data.last_modified;
// every request body is kept, and each request prints one line.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StubServer {
    /** One request as it arrived: method, host + path (with query), body. */
    public static final class Request {
        public final String method;
        public final String target;
        public final String body;

        Request(String method, String target, String body) {
            this.method = method;
            this.target = target;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final File dir;
    private final List<Request> requests = new ArrayList<>();

    private StubServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port and points the JVM's HTTP proxy at it. */
    public static StubServer start(File dir) throws IOException {
        StubServer stub = new StubServer(dir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The requests whose host + path starts with the prefix, in arrival order. */
    public synchronized List<Request> requests(String prefix) {
        List<Request> list = new ArrayList<>();
        for (Request request : requests) {
            if (request.target.startsWith(prefix)) list.add(request);
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = host + uri.getPath();
        String target = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        String body = read(exchange.getRequestBody());
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), target, body));
        }
        File file = new File(dir, path);
        byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath()) : "{}".getBytes(StandardCharsets.UTF_8);
        if (file.isFile() && unchanged(uri.getQuery(), new String(answer, StandardCharsets.UTF_8))) {
            answer = "{\"data\":{}}".getBytes(StandardCharsets.UTF_8);
        }
        int status = file.isFile() || "POST".equals(exchange.getRequestMethod()) ? 200 : 404;
        System.out.println("[server] " + exchange.getRequestMethod() + " " + target + " (" + body.length()
                + " chars) -> " + status);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Whether the query's lastModified is the version that the file holds. */
    private static boolean unchanged(String query, String file) {
        if (query == null) return false;
        for (String pair : query.split("&")) {
            if (!pair.startsWith("lastModified=")) continue;
            try {
                JsonElement version = JsonParser.parseString(file).getAsJsonObject()
                        .getAsJsonObject("data").get("last_modified");
                return version != null && version.getAsString().equals(pair.substring("lastModified=".length()));
            } catch (RuntimeException notJson) {
                return false;
            }
        }
        return false;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
