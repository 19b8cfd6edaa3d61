// Stand-in for the app's API server, which can't be had here. Run from the project's root:
//   java stubs/ApiServer.java [port]        (port 8765 by default, as the app's built-in api_url)
// It answers GET /signup, /login/<username> and /ads with JSON whose values are strings, taken
// from stubs/api-server.properties. Sign-up makes a random 32-character username and remembers
// it while the server runs; login of any other username answers status UNKNOWN_USER.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    private static final String[] LOGIN_KEYS = {"protocol", "ip", "group", "mi", "timeout", "rate", "ads", "ad0"};
    private static final String[] PROBABILITY_KEYS = {"connectAdProb", "resumeAdProb", "launchAdProb", "bannerProb", "shareProb", "rateProb"};
    private static final String[] AD_KEYS = {"launchIntId", "connectIntId", "bannerId", "appId"};

    private final Properties settings;
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    ApiServer(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/api-server.properties"), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        ApiServer api = new ApiServer(settings);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("API server stand-in on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body;
        if (parts.length == 2 && parts[1].equals("signup"))
            body = signup();
        else if (parts.length == 3 && parts[1].equals("login"))
            body = login(parts[2], "http://" + exchange.getRequestHeaders().getFirst("Host"));
        else if (parts.length == 2 && parts[1].equals("ads"))
            body = ok(object(AD_KEYS));
        else
            body = "{\"status\":\"NOT_FOUND\"}";
        System.out.println(exchange.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String signup() {
        StringBuilder username = new StringBuilder();
        for (int i = 0; i < 32; i++)
            username.append(Character.forDigit(random.nextInt(16), 16));
        users.add(username.toString());
        return ok("{\"username\":" + quote(username.toString()) + "}");
    }

    private String login(String username, String ownUrl) {
        if (!users.contains(username))
            return "{\"status\":\"UNKNOWN_USER\"}";
        String info = object(LOGIN_KEYS);
        return ok(info.substring(0, info.length() - 1)
                + ",\"data\":" + object(PROBABILITY_KEYS) + ",\"url0\":" + quote(ownUrl) + "}");
    }

    private static String ok(String info) {
        return "{\"status\":\"OK\",\"info\":" + info + "}";
    }

    /** A JSON object of these settings */
    private String object(String[] keys) {
        StringBuilder json = new StringBuilder("{");
        for (String key : keys)
            json.append(json.length() > 1 ? "," : "").append(quote(key)).append(':').append(quote(settings.getProperty(key, "")));
        return json.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
