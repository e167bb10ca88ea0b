/*
 * Stand-in for the HTTP update server that AppUpdater (appupdate/AppUpdater.kt) asks on port 8119:
 *   POST /version?device=<id>&path=<dir>  ->  {"versionCode":…,"versionName":"…","apkFile":"…"}
 *   GET  /download?device=<id>&path=<dir> ->  the apk named in the version file.
 * It answers from a folder: <root>/<path>/evmetia-tsd.ver, a properties file with VERSIONCODE,
 * VERSIONNAME and APKFILE (the same file the FTP update reads), and the apk beside it. A missing
 * version file answers 404 with {"error":404,"message":"…"}, the error body AppUpdater reads.
 * Built on the JDK's com.sun.net.httpserver; it listens on 127.0.0.1 only.
 *
 * Start it for a try: mvn -o -q compile exec:java -Dexec.mainClass=by.evmetia.tsd.stubs.UpdateServer
 * -Dexec.args="FOLDER"; tests start it in-process with new UpdateServer(folder).start().
 */
package by.evmetia.tsd.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UpdateServer {
    public static final int PORT = 8119;
    public static final String VERSION_FILE = "evmetia-tsd.ver";

    private final File root;
    private HttpServer server;

    public UpdateServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer FOLDER");
            return;
        }
        new UpdateServer(new File(args[0])).start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/version", exchange -> {
            Properties version = readVersion(exchange);
            if (version == null) {
                send(exchange, 404, "application/json", "{\"error\":404,\"message\":\"Нет файла версии\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String json = String.format("{\"versionCode\":%s,\"versionName\":\"%s\",\"apkFile\":\"%s\"}",
                    version.getProperty("VERSIONCODE"), version.getProperty("VERSIONNAME"), version.getProperty("APKFILE"));
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download", exchange -> {
            Properties version = readVersion(exchange);
            File apk = version == null ? null : new File(folder(exchange), version.getProperty("APKFILE", ""));
            if (apk == null || !apk.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private File folder(HttpExchange exchange) {
        String path = query(exchange).get("path");
        return path == null || path.isEmpty() ? root : new File(root, path);
    }

    private Properties readVersion(HttpExchange exchange) throws IOException {
        File file = new File(folder(exchange), VERSION_FILE);
        if (!file.isFile()) return null;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int pos = pair.indexOf('=');
            if (pos > 0)
                map.put(URLDecoder.decode(pair.substring(0, pos), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
