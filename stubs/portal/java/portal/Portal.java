// Stand-in for the alarm-system web portal, which can't be reached here: its REST API, its static
// files (icons) and its live-status socket.io server, all on this machine. State comes from
// data/state.json and changes with the calls; translations from data/translations, files from
// data/static. HTTPS on 127.0.0.1:443 and socket.io on SOCKET_PORT use the build's self-signed
// certificate; the test JVM's hosts file and trust store point the app's host names here.
// See README, "Stand-ins".
package portal;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Portal {
    public static final int HTTPS_PORT = 443;
    public static final int SOCKET_PORT = 8443;

    private static final Path DATA = Paths.get(System.getProperty("portal.data", "stubs/portal/data"));
    private static final String PASSWORD = System.getProperty("portal.password", "portal-stand-in");
    private static final String KEYSTORE = System.getProperty("portal.keystore", "target/portal.p12");

    private static HttpsServer http;
    private static SocketIOServer socket;
    private static JsonObject state;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Portal stand-in: https://web.alarm-portal.example (port " + HTTPS_PORT + "), socket.io on " + SOCKET_PORT);
    }

    /** Starts both servers once, with the state of the data file. */
    public static synchronized void start() throws Exception {
        reset();
        if (http != null)
            return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        // The JVM's first TLS provider: under Robolectric that is Conscrypt.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", Portal::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(SOCKET_PORT);
        config.setSSLProtocol("TLSv1.2");
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(KEYSTORE));
        config.setKeyStorePassword(PASSWORD);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        // Only a known login token may listen.
        config.setAuthorizationListener(data -> user(data.getSingleUrlParam("token")) != null);
        socket = new SocketIOServer(config);
        socket.addEventListener("client-options", String.class, (client, options, ack) -> client.set("options", options));
        socket.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            socket.stop();
            http = null;
            socket = null;
        }
    }

    /** Back to the state of the data file. */
    public static synchronized void reset() throws IOException {
        state = JsonParser.parseString(read(DATA.resolve("state.json"))).getAsJsonObject();
    }

    /** The current state, for a look at what the calls changed. */
    public static synchronized JsonObject state() {
        return state.deepCopy();
    }

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/api/")) {
                Path file = DATA.resolve("static").resolve(path.substring(1)).normalize();
                if (file.startsWith(DATA.resolve("static")) && Files.isRegularFile(file)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(exchange, 200, "text/html", "<html><body><h1>Alarm portal</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, List<String>> params = form(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                try (InputStream in = exchange.getRequestBody()) {
                    params.putAll(form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject user = user(auth == null ? null : auth.replaceFirst("^Bearer ", ""));
            JsonObject reply;
            synchronized (Portal.class) {
                reply = api(path.substring(5).split("/"), params, user);
            }
            if (reply == null) {
                send(exchange, 404, "application/json", "{\"success\":false,\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> form(String text) {
        Map<String, List<String>> params = new HashMap<>();
        if (text == null || text.isEmpty())
            return params;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String param(Map<String, List<String>> params, String key, String fallback) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    private static synchronized JsonObject user(String token) {
        for (JsonElement user : state.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("token").getAsString().equals(token))
                return user.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject find(String list, int id) {
        for (JsonElement item : state.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get("id").getAsInt() == id)
                return item.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject result(boolean success) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        return reply;
    }

    private static JsonObject error(String text) {
        JsonObject reply = result(false);
        reply.addProperty("error", text);
        reply.addProperty("isLoggedIn", true);
        return reply;
    }

    private static JsonObject api(String[] path, Map<String, List<String>> params, JsonObject user) throws IOException {
        String call = path[0];
        if (call.equals("ping"))
            return result(true);
        if (call.equals("languages")) {
            JsonObject reply = result(true);
            reply.addProperty("list", state.get("languages").toString());
            JsonObject versions = new JsonObject();
            for (String code : state.getAsJsonObject("languages").keySet()) {
                JsonObject translations = translations(code);
                if (translations != null)
                    versions.add(code, translations.get("version"));
            }
            reply.add("versions", versions);
            return reply;
        }
        if (call.equals("translations")) {
            JsonObject translations = translations(path[1]);
            if (translations == null)
                return error("Unknown language");
            translations.addProperty("success", true);
            return translations;
        }
        if (user == null) {
            JsonObject reply = result(false);
            reply.addProperty("isLoggedIn", false);
            reply.addProperty("error", "Not logged in");
            return reply;
        }
        switch (call) {
            case "areas":
                return areaList();
            case "area":
                return area(Integer.parseInt(path[1]), path.length > 2 ? path[2] : "", params, user);
            case "pgms":
                return outputList();
            case "pgm":
                return output(Integer.parseInt(path[1]), path.length > 2 && path[2].equals("switch"));
            case "react":
            case "coordinates":
                // A reaction for an area that can't react is refused, with no error text.
                if (call.equals("react") && !find("areas", Integer.parseInt(params.get("area_id").get(0))).get("can_react").getAsBoolean())
                    return error("");
                JsonObject record = new JsonObject();
                for (Map.Entry<String, List<String>> entry : params.entrySet())
                    record.addProperty(entry.getKey(), entry.getValue().get(0));
                record.addProperty("user", user.get("name").getAsString());
                state.getAsJsonArray(call.equals("react") ? "reactions" : "coordinates").add(record);
                if (call.equals("react"))
                    emit("events-channel", record);
                return result(true);
            default:
                return null;
        }
    }

    private static JsonObject translations(String code) throws IOException {
        Path file = DATA.resolve("translations").resolve(code + ".json");
        if (!code.matches("[a-z]+") || !Files.isRegularFile(file))
            return null;
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    private static JsonObject areaList() {
        JsonArray list = new JsonArray();
        for (JsonElement element : state.getAsJsonArray("areas")) {
            JsonObject area = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("area_id", area.get("id"));
            item.add("status", area.get("status"));
            item.add("name", area.get("name"));
            item.add("alarmed", area.get("alarmed"));
            item.add("system_id", area.get("system_id"));
            item.add("system_name", find("systems", area.get("system_id").getAsInt()).get("name"));
            for (String key : new String[] { "is_bound_to_pgm", "pgm_enabled", "no_stay_sleep_buttons", "use_away" })
                item.add(key, area.get(key));
            list.add(item);
        }
        JsonObject reply = result(true);
        reply.addProperty("isLoggedIn", true);
        reply.addProperty("areas", list.toString());
        return reply;
    }

    private static JsonObject area(int id, String action, Map<String, List<String>> params, JsonObject user) {
        JsonObject area = find("areas", id);
        if (area == null)
            return null;
        if (action.isEmpty()) {
            JsonObject reply = result(true);
            reply.addProperty("status", area.get("status").getAsString());
            reply.add("name", area.get("name"));
            reply.add("area_id", area.get("id"));
            for (String key : new String[] { "system_id", "ask_for_pin", "no_stay_sleep_buttons", "alarmed", "can_react", "use_password", "is_bound_to_pgm", "pgm_enabled", "use_away" })
                reply.add(key, area.get(key));
            return reply;
        }
        if (area.get("ask_for_pin").getAsBoolean() && !area.get("pin").getAsString().equals(param(params, "pin", ""))) {
            JsonObject reply = error(area.get("use_password").getAsBoolean() ? "Wrong password" : "Wrong PIN");
            reply.addProperty("badPin", true);
            return reply;
        }
        if (action.equals("bypass")) {
            JsonArray bypassed = area.getAsJsonArray("bypassed");
            for (String zone : params.getOrDefault("zones[]", new ArrayList<>()))
                bypassed.add(zone);
            return result(true);
        }
        if (!action.equals("status"))
            return null;
        String status = param(params, "status", "");
        if (!status.matches("[1-4]"))
            return error("Unknown status");
        // Arming fails while a zone is open, unless that zone was bypassed.
        JsonObject failed = new JsonObject();
        if (!status.equals("1")) {
            for (Map.Entry<String, JsonElement> zone : area.getAsJsonObject("open_zones").entrySet()) {
                if (!area.getAsJsonArray("bypassed").contains(new Gson().toJsonTree(zone.getKey())))
                    failed.add(zone.getKey(), zone.getValue());
            }
        }
        if (failed.size() > 0) {
            JsonObject reply = error("Open zones");
            reply.addProperty("hasFailedzones", true);
            reply.add("failedZones", failed);
            return reply;
        }
        area.addProperty("status", Integer.parseInt(status));
        area.addProperty("alarmed", false);
        area.add("bypassed", new JsonArray());
        area.add("last_person", user.get("name"));
        area.addProperty("status_time", System.currentTimeMillis() / 1000);
        JsonObject change = new JsonObject();
        change.add("area_id", area.get("id"));
        change.add("system_id", area.get("system_id"));
        change.add("status", area.get("status"));
        change.add("alarmed", area.get("alarmed"));
        emit("auto-reload-channel", change);
        JsonObject system = new JsonObject();
        system.add("system_id", area.get("system_id"));
        emit("system-status-reload", system);
        return result(true);
    }

    private static JsonObject outputList() {
        JsonArray list = new JsonArray();
        for (JsonElement element : state.getAsJsonArray("outputs")) {
            JsonObject output = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("pgm_id", output.get("id"));
            item.addProperty("is_on", output.get("on").getAsBoolean() ? 1 : 0);
            item.addProperty("icon_number", output.get("icon_number").getAsString());
            item.add("item_name", output.get("name"));
            item.add("system_name", find("systems", output.get("system_id").getAsInt()).get("name"));
            list.add(item);
        }
        JsonObject reply = result(true);
        reply.addProperty("isLoggedIn", true);
        reply.addProperty("pgms", list.toString());
        return reply;
    }

    private static JsonObject output(int id, boolean toggle) {
        JsonObject output = find("outputs", id);
        if (output == null)
            return null;
        if (!toggle) {
            JsonObject reply = result(true);
            reply.add("on", output.get("on"));
            reply.add("enabled", output.get("enabled"));
            reply.add("name", output.get("name"));
            reply.addProperty("icon", output.get("icon_number").getAsString());
            reply.add("pgm_id", output.get("id"));
            reply.add("system_id", output.get("system_id"));
            return reply;
        }
        if (!output.get("enabled").getAsBoolean())
            return error("Output disabled");
        output.addProperty("on", !output.get("on").getAsBoolean());
        JsonObject pgm = new JsonObject();
        pgm.add("id", output.get("id"));
        pgm.addProperty("on", output.get("on").getAsBoolean() ? 1 : 0);
        pgm.add("icon_number", output.get("icon_number"));
        pgm.addProperty("enabled", 1);
        JsonObject reply = result(true);
        reply.add("pgm", pgm);
        reply.add("system", find("systems", output.get("system_id").getAsInt()));
        emit("pgm-channel", pgm);
        return reply;
    }

    private static void emit(String channel, JsonObject data) {
        if (socket != null)
            socket.getBroadcastOperations().sendEvent(channel, new Gson().fromJson(data, Map.class));
    }
}
