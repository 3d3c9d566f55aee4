// Stand-in for the daily user check server, which can't be had here. It issues user keys
// (/api/01_key.php?appid=A) and records runs for the keys it issued (/api/11_run.php?appid=A&userid=K).
// By hand: java -cp target/classes checkserver.CheckServer [port]
package checkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckServer {
    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Set<String>> keysByApp = new HashMap<>();
    /** One "appid userid" line for each run recorded. */
    public final List<String> runs = Collections.synchronizedList(new ArrayList<>());

    /** Starts on the loopback address; port 0 takes a free one. */
    public static CheckServer start(int port) throws IOException {
        return new CheckServer(port);
    }

    private CheckServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/01_key.php", this::issueKey);
        server.createContext("/api/11_run.php", this::recordRun);
        server.start();
    }

    /** The value for the app's check server setting, such as "http://127.0.0.1:8080". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void issueKey(HttpExchange exchange) throws IOException {
        String appId = query(exchange).get("appid");
        if (appId == null) {
            answer(exchange, 400, "no appid");
            return;
        }
        StringBuilder key = new StringBuilder();
        for (int n = 0; n < 32; n++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        keysByApp.computeIfAbsent(appId, a -> new HashSet<>()).add(key.toString());
        answer(exchange, 200, key.toString());
    }

    private synchronized void recordRun(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String appId = query.get("appid");
        String userId = query.get("userid");
        if (!keysByApp.getOrDefault(appId, new HashSet<>()).contains(userId)) {
            answer(exchange, 403, "unknown key");
            return;
        }
        runs.add(appId + " " + userId);
        answer(exchange, 200, "OK");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CheckServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Check server at " + server.url());
    }
}
