/*
 * Stand-in for the back-office (lsFusion) server the app works with online through
 * ui/obmen/lsfusion/Client and Packet: a plain TCP server on 127.0.0.1 that answers each command
 * from a data folder and writes what it receives into that folder.
 *
 * Framing (text in cp1251): request 0x02 idp idc field{0x1B field} 0x03, the first field being the
 * token for every idc but 4; reply 0x02 idp idc err payload 0x03, err 0 with the fields joined by
 * 0x1B, else err is the error code and the payload its text. For idc 8, 11 and 13 the payload is a
 * byte count N and N raw bytes follow on the same socket.
 *
 * The data folder:
 *   users.json               {"login": {"pass", "name", "module", "bits", "stock",
 *                             "stocks": [{"id", "name", "main"}]}, ...}           idc 4 login
 *   settings/LOGIN.json      [{"pref key": value, ...}] pushed after login      idc 11 (none: 112)
 *   base.zip                 the base (base-batches.zip, if there, when batches are asked) idc 8
 *   goods.csv                barcode;name;price;quant;field1..field5[;...] a line each  idc 5 (none: 104)
 *   orderpicking/N.txt       the answer to a check of order picking N           idc 10
 *   lots/LOT.txt             the information on a lot / item                    idc 7, 16
 *   teamwork/ID.json         team documents as created (1), listed (2), closed (3), their lines
 *                            added (4) or updated (6), got (5)                   idc 13
 * written by it:
 *   stock/LOGIN.txt          the stock chosen                                   idc 14
 *   documents/NNN.txt        unloaded documents, as received                    idc 6
 *   orderstatus/NNN.txt      order statuses (vop, status, orders), as received  idc 12
 *   unitload/NNN.txt         load units sent for a check, as received           idc 17
 *
 * Start it for a try: mvn -o -q compile exec:java -Dexec.mainClass=by.evmetia.tsd.stubs.BackOfficeServer
 * -Dexec.args="FOLDER [PORT]" (port 2004 by default); tests start it in-process with new
 * BackOfficeServer(folder, 0).start().
 */
package by.evmetia.tsd.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackOfficeServer implements Closeable {

    static final Charset CP1251 = Charset.forName("cp1251");
    static final char ESC = 27;

    final File dir;
    final int port;
    ServerSocket serverSocket;
    final Map<String, String> tokens = new ConcurrentHashMap<>();

    public BackOfficeServer(File dir, int port) {
        this.dir = dir;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BackOfficeServer FOLDER [PORT]");
            return;
        }
        BackOfficeServer server = new BackOfficeServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2004);
        System.out.println("listening on 127.0.0.1:" + server.start() + ", data in " + server.dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Starts listening and returns the port. */
    public int start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException ignored) {
                }
            }
        }, "BackOfficeServer");
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        if (serverSocket != null) serverSocket.close();
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (frame.size() == 0 && b != 2) continue;
                frame.write(b);
                if (b != 3 || frame.size() < 4) continue;
                String request = new String(frame.toByteArray(), CP1251);
                frame.reset();
                answer(request.charAt(1), request.charAt(2), request.substring(3, request.length() - 1), out);
            }
        } catch (IOException ignored) {
        }
    }

    void answer(char idp, char idc, String body, OutputStream out) throws IOException {
        List<String> fields = new ArrayList<>(Arrays.asList(body.split(String.valueOf(ESC), -1)));
        Reply reply = new Reply();
        try {
            if (idc == 1) {
                reply.fields = List.of();
            } else if (idc == 4) {
                login(fields, reply);
            } else {
                String login = tokens.get(fields.remove(0));
                if (login == null)
                    reply.error(100, "Требуется вход");
                else
                    command(idc, login, fields, String.join(String.valueOf(ESC), fields), reply);
            }
        } catch (Exception e) {
            reply.error(1, String.valueOf(e));
        }

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(2);
        frame.write(String.valueOf(idp).getBytes(CP1251));
        frame.write(String.valueOf(idc).getBytes(CP1251));
        frame.write(reply.err);
        frame.write((reply.err != 0 ? reply.text : String.join(String.valueOf(ESC), reply.fields)).getBytes(CP1251));
        frame.write(3);
        out.write(frame.toByteArray());
        if (reply.err == 0 && reply.raw != null) out.write(reply.raw);
        out.flush();
    }

    void login(List<String> fields, Reply reply) throws IOException {
        JsonObject users = JsonParser.parseString(read("users.json")).getAsJsonObject();
        JsonObject user = users.has(fields.get(0)) ? users.getAsJsonObject(fields.get(0)) : null;
        if (user == null || !string(user, "pass").equals(fields.get(1))) {
            reply.error(101, "Неверный логин или пароль");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, fields.get(0));
        reply.fields = List.of(token, string(user, "module"), string(user, "bits").isEmpty() ? "0" : string(user, "bits"),
                string(user, "name"), string(user, "stock"), user.has("stocks") ? user.get("stocks").toString() : "[]");
    }

    void command(char idc, String login, List<String> fields, String payload, Reply reply) throws IOException {
        switch (idc) {
            case 5: {
                File file = new File(dir, "goods.csv");
                for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
                    String[] goods = line.split(";", -1);
                    if (goods[0].equals(fields.get(0))) {
                        reply.fields = Arrays.asList(goods);
                        return;
                    }
                }
                reply.error(104, "Товар не найден");
                return;
            }
            case 6:
                write("documents", payload);
                return;
            case 7:
            case 16:
                answer("lots/" + fields.get(0) + ".txt", "Марка не найдена", reply);
                return;
            case 8: {
                File base = new File(dir, "1".equals(payload) && new File(dir, "base-batches.zip").exists() ? "base-batches.zip" : "base.zip");
                reply.raw(Files.readAllBytes(base.toPath()));
                return;
            }
            case 10:
                answer("orderpicking/" + fields.get(0) + ".txt", "Заказ не найден", reply);
                return;
            case 11: {
                File settings = new File(dir, "settings/" + login + ".json");
                if (!settings.exists()) {
                    reply.error(112, "Нет настроек");
                    return;
                }
                reply.raw(Files.readAllBytes(settings.toPath()));
                return;
            }
            case 12:
                write("orderstatus", payload);
                return;
            case 13:
                teamWork(login, fields.get(0), fields.size() > 1 ? JsonParser.parseString(fields.get(1)).getAsJsonObject() : null, reply);
                return;
            case 14:
                new File(dir, "stock").mkdirs();
                Files.write(new File(dir, "stock/" + login + ".txt").toPath(), fields.get(0).getBytes(StandardCharsets.UTF_8));
                return;
            case 17:
                write("unitload", payload);
                return;
            default:
                reply.error(1, "Неизвестная команда " + (int) idc);
        }
    }

    synchronized void teamWork(String login, String command, JsonObject json, Reply reply) throws IOException {
        File folder = new File(dir, "teamwork");
        folder.mkdirs();
        if (command.equals("2")) {
            JsonArray list = new JsonArray();
            File[] files = folder.listFiles((d, name) -> name.endsWith(".json"));
            Arrays.sort(files);
            for (File file : files) {
                JsonObject document = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
                if (document.has("closed") && document.get("closed").getAsBoolean()) continue;
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "loginUser", "nameUser", "number", "numberOrders", "vop", "comment"})
                    item.addProperty(key, string(document, key));
                for (String key : new String[]{"ana1", "ana2"})
                    if (!string(document, key).isEmpty()) item.addProperty(key, string(document, key));
                item.addProperty("date", date(string(document, "date")));
                list.add(item);
            }
            reply.raw(list.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = command.equals("1") ? string(json, "id") : string(json, "idDocument");
        File file = new File(folder, id + ".json");
        if (command.equals("1")) {
            JsonObject user = JsonParser.parseString(read("users.json")).getAsJsonObject().getAsJsonObject(login);
            json.addProperty("loginUser", login);
            json.addProperty("nameUser", string(user, "name"));
            json.addProperty("closed", false);
            json.add("lines", new JsonObject());
            Files.writeString(file.toPath(), json.toString());
            reply.fields = List.of("0");
            return;
        }
        if (!file.exists()) {
            reply.raw(error("DOCUMENT_NOT_FOUND;Документ не найден на сервере"));
            return;
        }
        JsonObject document = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        if (command.equals("3")) {
            if (document.get("closed").getAsBoolean()) {
                reply.raw(error("DOCUMENT_ALREADY_CLOSED;Документ уже закрыт"));
                return;
            }
            document.addProperty("closed", true);
            document.addProperty("closedBy", login);
            reply.fields = List.of("0");
        } else if (command.equals("4") || command.equals("6")) {
            // a line is kept per device user and its own line id
            document.getAsJsonObject("lines").add(login + ":" + string(json, "id"), json);
        } else if (!command.equals("5")) {
            reply.error(1, "Неизвестная команда " + command);
            return;
        }
        Files.writeString(file.toPath(), document.toString());
        if (command.equals("3")) return;

        // 4, 5, 6 answer the totals of the document's lines by barcode
        Map<String, Double> totals = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> line : document.getAsJsonObject("lines").entrySet()) {
            JsonObject l = line.getValue().getAsJsonObject();
            totals.merge(string(l, "barcode"), l.get("quantity").getAsDouble(), Double::sum);
        }
        JsonArray detail = new JsonArray();
        totals.forEach((barcode, quantity) -> {
            JsonObject item = new JsonObject();
            item.addProperty("barcode", barcode);
            item.addProperty("quantityTotal", String.valueOf(quantity));
            detail.add(item);
        });
        JsonObject answer = new JsonObject();
        answer.add("detail", detail);
        reply.raw(answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return error.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** dd.MM.yy HH:mm:ss from the ISO date a document is created with */
    static String date(String iso) {
        try {
            return new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.ROOT)
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).parse(iso));
        } catch (Exception e) {
            return iso;
        }
    }

    static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    void answer(String name, String notFound, Reply reply) throws IOException {
        if (new File(dir, name).exists())
            reply.fields = List.of(read(name));
        else
            reply.error(1, notFound);
    }

    String read(String name) throws IOException {
        File file = new File(dir, name);
        if (!file.exists()) throw new IOException("Нет данных: " + name);
        return Files.readString(file.toPath());
    }

    synchronized void write(String folder, String text) throws IOException {
        File d = new File(dir, folder);
        d.mkdirs();
        Files.write(new File(d, String.format("%03d.txt", d.list().length + 1)).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static class Reply {
        int err = 0;
        String text = "";
        List<String> fields = List.of();
        byte[] raw;

        void error(int code, String text) {
            err = code;
            this.text = text;
        }

        void raw(byte[] bytes) {
            raw = bytes;
            fields = List.of(String.valueOf(bytes.length));
        }
    }
}
