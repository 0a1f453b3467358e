// Stand-in for the driver API that TrackingService posts to, which can't be had here: a small
// working server on the JDK's HttpServer. Run: java stubs/server/DriverApi.java PORT TRIPS_FILE
// TRIPS_FILE holds one phone a line: token, tripId (- when the phone has no live trip) and
// shouldTrack (true or false). It is read on every request.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriverApi implements HttpHandler {
    private final Path trips;

    public DriverApi(Path trips) {
        this.trips = trips;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", new DriverApi(Path.of(args[1])));
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String[] phone = phone(exchange.getRequestHeaders().getFirst("X-Driver-Token"));
        if (phone == null) {
            reply(exchange, 401, error("Unknown phone token"));
        } else if (path.endsWith("/driver_app_state.php")) {
            String trip = phone[1].equals("-") ? ""
                : "\"currentTrip\":{\"tripId\":\"" + phone[1] + "\",\"shouldTrack\":" + phone[2] + "}";
            reply(exchange, 200, "{\"ok\":true,\"data\":{" + trip + "}}");
        } else if (!path.endsWith("/driver_app_location.php")) {
            reply(exchange, 404, error("Not found"));
        } else if (field(body, "latitude") == null || field(body, "longitude") == null) {
            reply(exchange, 400, error("latitude and longitude are required"));
        } else if (phone[1].equals("-") || !phone[1].equals(field(body, "tripId"))) {
            reply(exchange, 400, error("Not the phone's live trip"));
        } else {
            System.out.println(phone[1] + " " + field(body, "latitude") + "," + field(body, "longitude")
                + " at " + field(body, "recordedAtUtc"));
            reply(exchange, 200, "{\"ok\":true,\"data\":{\"tracking\":" + phone[2] + "}}");
        }
    }

    // The phone's line split into token, tripId and shouldTrack, or null when no line holds the token.
    private String[] phone(String token) throws IOException {
        for (String line : Files.readAllLines(trips)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && parts[0].equals(token)) return parts;
        }
        return null;
    }

    // A top-level value of a flat JSON object: a string's text or a number's digits, or null.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(?:\"([^\"]*)\"|([^,}]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String error(String text) {
        return "{\"ok\":false,\"error\":\"" + text + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
