// Stand-in for the mobile API server, which can't be had here: a small server on the JDK's HTTP
// server, on this machine. It answers the two GET endpoints that the app polls from a data file
// that is read anew on each request, refuses a request whose bearer token is not the one it was
// started with (401), and records each location ping.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileApiServer {

    /** The path under which the app's default base URL reaches the API. */
    public static final String API_PATH = "/employeetrack/api/mobile";

    public final String token;
    public final Path dataFile;
    /** The body of each location ping received, in order. */
    public final List<JSONObject> pings = new CopyOnWriteArrayList<>();
    /** How many requests came in, refused ones included. */
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer http;

    /**
     * Listens on localhost at the given port (0 takes a free one) until stop.
     */
    public MobileApiServer(int port, String token, Path dataFile) throws IOException {
        this.token = token;
        this.dataFile = dataFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(API_PATH + "/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + API_PATH;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            String endpoint = exchange.getRequestURI().getPath().substring(API_PATH.length() + 1);
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getQuery();
            if (endpoint.equals("chat.php") && method.equals("GET") && "action=get_conversations".equals(query)) {
                reply(exchange, 200, new JSONObject().put("conversations", section("conversations")));
            } else if (endpoint.equals("alerts.php") && method.equals("GET")) {
                reply(exchange, 200, new JSONObject().put("alerts", section("alerts")));
            } else if (endpoint.equals("location.php") && method.equals("POST")) {
                JSONObject ping = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                pings.add(ping);
                System.out.println("[server] location ping " + ping);
                reply(exchange, 200, new JSONObject().put("success", true));
            } else {
                reply(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            reply(exchange, 500, JSONObject.quote(String.valueOf(e)));
        }
    }

    /** One list of the data file, read anew; an absent one is empty. */
    private JSONArray section(String name) throws Exception {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).optJSONArray(name);
        return list != null ? list : new JSONArray();
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port, token, data file. Runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        MobileApiServer server = new MobileApiServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("[server] listening at " + server.baseUrl());
    }
}
