// Stand-in for the two online services the app checks marking codes (lots) against: the
// "Электронный знак" service (ez: POST auth, POST v2/labels) and the a1 check-code service
// (POST api/check-code). It speaks the JSON of the app's clients (by.ellazo.marking.ez.api and
// by.ellazo.marking.a1.api) over HTTP on 127.0.0.1, on a free port, and answers from the codes it
// is given: a known code with its status (50 and 55 are valid), any other code as not found.
// Only what the app's clients call; no aggregates, no other routes.
package by.evmetia.tsd.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MarkingServer {

    private final HttpServer server;
    private final String login;
    private final String password;
    private final Map<String, Integer> codes;
    private final String token = UUID.randomUUID().toString();

    /**
     * Starts at once. codes maps a marking code to the status the services report for it.
     */
    public MarkingServer(String login, String password, Map<String, Integer> codes) throws IOException {
        this.login = login;
        this.password = password;
        this.codes = new HashMap<>(codes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ez/auth", this::ezAuth);
        server.createContext("/ez/v2/labels", this::ezLabels);
        server.createContext("/a1/api/check-code", this::a1CheckCode);
        server.start();
    }

    /** Base URL of the ez service (the value of pref_marking_ez_url). */
    public String ezUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ez/";
    }

    /** Base URL of the a1 service (the value of pref_marking_online_url). */
    public String a1Url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a1/";
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean valid(Integer status) {
        return status != null && (status == 50 || status == 55);
    }

    private static String message(Integer status) {
        return valid(status) ? "В обороте" : "Не в обороте";
    }

    private void ezAuth(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        if (!login.equals(form.get("username")) || !password.equals(form.get("password"))
                || !"true".equals(form.get("is_rules_agree"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", 401);
            error.addProperty("message", "Неверный логин или пароль");
            send(exchange, 401, error);
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        send(exchange, 200, result);
    }

    private void ezLabels(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(read(exchange)).getAsJsonObject();
        if (!token.equals(exchange.getRequestHeaders().getFirst("token"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", 401);
            error.addProperty("message", "Требуется авторизация");
            send(exchange, 401, error);
            return;
        }
        JsonArray labels = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("labels")) {
            String code = element.getAsString();
            Integer status = codes.get(code);
            JsonObject label = new JsonObject();
            label.addProperty("code", code);
            label.addProperty("found", status != null);
            if (status != null) {
                JsonObject lotStatus = new JsonObject();
                lotStatus.addProperty("code", status);
                lotStatus.addProperty("message", message(status));
                label.add("status", lotStatus);
            }
            labels.add(label);
        }
        JsonObject result = new JsonObject();
        result.add("labels", labels);
        send(exchange, 200, result);
    }

    private void a1CheckCode(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(read(exchange)).getAsJsonObject();
        String basic = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        String uid = exchange.getRequestHeaders().getFirst("UID");
        if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization")) || uid == null || uid.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("status", 401);
            error.addProperty("error", "Unauthorized");
            error.addProperty("path", "/api/check-code");
            send(exchange, 401, error);
            return;
        }
        JsonArray lots = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("codes")) {
            String code = element.getAsString();
            Integer status = codes.get(code);
            JsonObject lot = new JsonObject();
            lot.addProperty("code", code);
            lot.addProperty("found", status != null);
            lot.addProperty("valid", valid(status));
            if (status != null) {
                JsonObject lotStatus = new JsonObject();
                lotStatus.addProperty("code", status);
                lotStatus.addProperty("note", message(status));
                lot.add("status", lotStatus);
                // A GS1 code (01 + GTIN-14 + 21 + serial) carries its GTIN.
                if (code.startsWith("01") && code.length() > 16)
                    lot.addProperty("gtin", code.substring(2, 16));
            }
            lots.add(lot);
        }
        JsonObject result = new JsonObject();
        result.add("codes", lots);
        send(exchange, 200, result);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
