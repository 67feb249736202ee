/*
 * Stand-in for the app's own server (the host behind NetworkUtils.getBaseUrl()): accounts and their
 * devices, uploaded disabled-app lists, ad domain lists and app descriptions. Seed data comes from
 * stubs/shieldserver/seed.json; what the app sends is kept in memory while the server runs. It reads
 * POST form bodies and GET query strings alike and answers every body as Base64 of its UTF-8 text,
 * the way HttpResult.decodeBody (codec.TextCodec) reads it.
 */
package shieldserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {
    // An empty list in the format of ShieldUtils.buildDisabledPackagesXml.
    private static final String NO_PACKAGES = "<importExportSetting><disabledPackages></disabledPackages></importExportSetting>";
    private final HttpServer server;
    private final JsonObject seed;
    // Devices removed from their account: their next account check answers "logout".
    private final Set<String> removed = new HashSet<>();

    private StubServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes any free port.
     */
    public static StubServer start(int port, File seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile.toPath(), StandardCharsets.UTF_8)) {
            return new StubServer(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, new File("stubs/shieldserver/seed.json"));
        System.out.println("http://127.0.0.1:" + stub.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        int code = 200;
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), params);
            if (reply == null) {
                code = 404;
                reply = "Not Found";
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = "Server Error: " + e;
        }
        byte[] body = Base64.getEncoder().encode(reply.getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readParams(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private synchronized String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/auth/userData.php":
                return userData(p);
            case "/update/adUpdate.php":
                // The list is picked as AdManager reads it: b=y beta, a=y alpha, else stable.
                JsonObject ads = new JsonObject();
                ads.add("ADS", seed.getAsJsonObject("ads").get(p.containsKey("b") ? "beta" : p.containsKey("a") ? "alpha" : "stable"));
                return ads.toString();
            case "/update/table.php":
                JsonObject owner = findAccount(p.get("username"));
                JsonObject reporter = owner == null ? null : findDevice(owner, p.get("did"));
                if (reporter != null && p.containsKey("model")) {
                    reporter.addProperty("model", p.get("model"));
                }
                return packages("appdescription".equals(p.get("t")) ? seed.getAsJsonArray("apps") : new JsonArray());
            case "/update/appInfoNew.php":
                return appInfo(p.getOrDefault("c", ""));
            case "/update/dname.php":
            case "/update/fcm.php":
                // Neither request carries the account: the device is found by its id alone.
                JsonObject device = null;
                for (JsonElement account : seed.getAsJsonArray("accounts")) {
                    device = device != null ? device : findDevice(account.getAsJsonObject(), p.get("did"));
                }
                if (device == null) {
                    return "Unknown device";
                }
                if (!p.getOrDefault("dname", "").isEmpty()) {
                    device.addProperty("name", p.get("dname"));
                }
                if (path.endsWith("fcm.php")) {
                    device.addProperty("fcm", p.getOrDefault("token", ""));
                }
                return "done";
            default:
                return accountRequest(path, p);
        }
    }

    /**
     * Requests that name the account with username and token (or atoken).
     */
    private String accountRequest(String path, Map<String, String> p) {
        if (!path.matches("/device/(deviceList|deviceRemove|updateName|sendMessage|deviceLock|xmlPackages|xmlLoadPackages)\\.php|/update/(extended|firewallOptIn)\\.php")) {
            return null;
        }
        JsonObject account = findAccount(p.get("username"));
        String token = p.containsKey("token") ? p.get("token") : p.get("atoken");
        if (account == null || !text(account, "token").equals(token)) {
            return "Auth Error";
        }
        JsonArray devices = account.getAsJsonArray("devices");
        if (path.equals("/device/deviceList.php")) {
            JsonArray list = new JsonArray();
            for (JsonElement element : devices) {
                JsonObject device = element.getAsJsonObject();
                JsonObject row = new JsonObject();
                for (String key : new String[]{"did", "name", "model", "key", "lastLogin", "lastUpdate"}) {
                    row.addProperty(key, text(device, key));
                }
                row.addProperty("packageDisableCount", String.valueOf(text(device, "xml").split("<string>", -1).length - 1));
                list.add(row);
            }
            JsonObject reply = new JsonObject();
            reply.add("devices", list);
            return reply.toString();
        }
        String did = path.equals("/device/deviceRemove.php") ? p.get("delete") : p.get("did");
        JsonObject device = findDevice(account, did);
        if (device == null) {
            return "Delete Check Error: " + did + " is not a device of " + text(account, "username");
        }
        switch (path) {
            case "/device/deviceRemove.php":
                devices.remove(device);
                removed.add(did);
                return "done";
            case "/device/updateName.php":
                device.addProperty("name", p.getOrDefault("name", "").isEmpty() ? "(No Name)" : p.get("name"));
                return "done";
            case "/device/sendMessage.php":
                JsonObject message = new JsonObject();
                message.addProperty("title", p.getOrDefault("title", ""));
                message.addProperty("body", p.getOrDefault("body", ""));
                message.addProperty("date", now());
                if (!device.has("messages")) {
                    device.add("messages", new JsonArray());
                }
                device.getAsJsonArray("messages").add(message);
                return "Sent";
            case "/device/deviceLock.php":
                device.addProperty("lock", true);
                return "done";
            case "/device/xmlPackages.php":
                device.addProperty("xml", p.getOrDefault("xml", ""));
                device.addProperty("lastUpdate", now());
                return "done";
            case "/device/xmlLoadPackages.php":
                return device.has("xml") ? text(device, "xml") : NO_PACKAGES;
            case "/update/extended.php":
                device.addProperty("extended", p.getOrDefault("e", ""));
                return "done";
            case "/update/firewallOptIn.php":
                device.addProperty("fwOptIn", p.getOrDefault("fwOptIn", ""));
                return "done";
            default:
                return null;
        }
    }

    /**
     * The login (username + password) and the account check (username + token). The reply is the
     * account as UserData reads it; a wrong password or token gives result "error" with "User PW" in
     * the text.
     */
    private String userData(Map<String, String> p) {
        JsonObject account = findAccount(p.get("username"));
        boolean login = p.containsKey("password");
        if (account == null || !text(account, login ? "password" : "token").equals(p.get(login ? "password" : "token"))) {
            JsonObject error = new JsonObject();
            error.addProperty("result", "error");
            error.addProperty("error", "User PW incorrect");
            return error.toString();
        }
        String did = p.getOrDefault("did", "");
        String result = "ok";
        JsonObject device = findDevice(account, did);
        if (login) {
            removed.remove(did);
        }
        if (removed.contains(did)) {
            result = "logout";
        } else if (!did.isEmpty()) {
            // A device joins the account on its first login or check; its model reads "Unknown" until the app sends it.
            if (device == null) {
                device = new JsonObject();
                device.addProperty("did", did);
                device.addProperty("name", "(No Name)");
                device.addProperty("model", "Unknown");
                device.addProperty("key", UUID.randomUUID().toString().replace("-", ""));
                account.getAsJsonArray("devices").add(device);
            }
            for (String key : new String[]{"model", "ssaid"}) {
                if (!p.getOrDefault(key, "").isEmpty()) {
                    device.addProperty(key, p.get(key));
                }
            }
            device.addProperty("lastLogin", now());
            if (device.remove("lock") != null) {
                result = "lockNow";
            }
        }
        JsonObject reply = account.deepCopy();
        reply.remove("password");
        reply.remove("devices");
        if (!reply.has("result")) {
            reply.addProperty("result", result);
        }
        reply.addProperty("deviceCounts", String.valueOf(account.getAsJsonArray("devices").size()));
        if (device != null) {
            reply.addProperty("deviceName", text(device, "name"));
            reply.addProperty("model", text(device, "model"));
        }
        return reply.toString();
    }

    private String appInfo(String packageName) {
        JsonArray found = new JsonArray();
        for (JsonElement app : seed.getAsJsonArray("apps")) {
            if (text(app.getAsJsonObject(), "comName").equals(packageName)) {
                found.add(app);
            }
        }
        if (found.isEmpty()) {
            // An appName of "?-?" is how the app learns the package is unknown.
            JsonObject unknown = new JsonObject();
            unknown.addProperty("appName", "?-?");
            unknown.addProperty("comName", packageName);
            found.add(unknown);
        }
        return packages(found);
    }

    private static String packages(JsonArray apps) {
        JsonObject reply = new JsonObject();
        reply.add("packages", apps);
        return reply.toString();
    }

    private JsonObject findAccount(String username) {
        for (JsonElement account : seed.getAsJsonArray("accounts")) {
            if (text(account.getAsJsonObject(), "username").equals(username)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findDevice(JsonObject account, String did) {
        for (JsonElement device : account.getAsJsonArray("devices")) {
            if (did != null && !did.isEmpty() && text(device.getAsJsonObject(), "did").equals(did)) {
                return device.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
