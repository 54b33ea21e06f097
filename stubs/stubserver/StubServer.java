// Stand-in for the outside HTTPS servers the code names (cdn-a|b|c.example, readers-service.example, vendor.example,
// auth.service.example, api.palette.example, products.example): one local server, routed by Host header, answering from
// the plain files in stubs/server-data.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on the address the hosts file gives its names, port 443, with the key store named by
 * javax.net.ssl.trustStore (which holds the server key and its certificate). The setting jdk.net.hosts.file points the hostnames at this machine.
 */
public final class StubServer {

    private final Path[] data;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final Products products = new Products(this);
    private final DeviceAssets deviceAssets = new DeviceAssets(this);

    private StubServer(Path[] data) throws Exception {
        this.data = data;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("vendor.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on port 443. Each data file is taken from the first of the given folders that holds it, else from
     * stubs/server-data (or the folder named by the property stubserver.data).
     */
    public static StubServer start(Path... data) throws Exception {
        Path[] folders = Arrays.copyOf(data, data.length + 1);
        folders[data.length] = Paths.get(System.getProperty("stubserver.data", "stubs/server-data"));
        return new StubServer(folders);
    }

    /** The hosts named answer every request with 503 from now on; with no host, all answer again. */
    public void fail(String... hosts) {
        failing.clear();
        failing.addAll(Arrays.asList(hosts));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs until killed; the arguments are hosts that fail. */
    public static void main(String[] args) throws Exception {
        start().fail(args);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            if (failing.contains(host)) {
                reply(ex, 503, "text/plain", "host down");
            } else if (host.matches("cdn-[abc]\\.example") && path.equals("/base/app/version/sherlock.json")) {
                reply(ex, 200, version());
            } else if (host.matches("cdn-[abc]\\.example") && path.equals("/base/region/us/announcement.json")) {
                reply(ex, 200, announcement());
            } else if (host.equals("readers-service.example") && path.startsWith("/api/")) {
                readers(ex, path);
            } else if (host.equals("vendor.example") && path.equals("/serialcheck/SerialCheck.php")) {
                // licence check: never approves
                reply(ex, 200, "text/plain", "SERIAL: " + query(ex, "SERIAL") + "\nAPPROVED: False\n");
            } else if (host.equals("auth.service.example") && path.equals("/cas/sdk/auth")
                    && ex.getRequestMethod().equals("POST")) {
                auth(ex);
            } else if (host.equals("api.palette.example") || host.equals("products.example")) {
                products.handle(ex, host, path);
            } else if (host.equals("cdn.device-cloud.example") && path.startsWith(DeviceAssets.MODELS)) {
                deviceAssets.modelPackage(ex, path);
            } else if (host.equals("firmware.example")) {
                deviceAssets.firmware(ex, path);
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** {"data": {"versionminimumandroid": .., <package>: ..}} from version.properties. */
    private JsonObject version() throws IOException {
        JsonObject values = new JsonObject();
        Properties p = properties("version.properties");
        for (String key : p.stringPropertyNames()) {
            values.addProperty(key, p.getProperty(key));
        }
        JsonObject json = new JsonObject();
        json.add("data", values);
        return json;
    }

    /** The announcement tree MainActivity walks; the texts from announcement.properties, "" where none. */
    private JsonObject announcement() throws IOException {
        Properties p = properties("announcement.properties");
        JsonObject architecture = new JsonObject();
        architecture.add("android", message(p.getProperty("sherlock.android", "")));
        architecture.add("universal", message(p.getProperty("sherlock.universal", "")));
        JsonObject app = new JsonObject();
        app.add("architecture", architecture);
        JsonObject platform = new JsonObject();
        platform.add("app", app);
        JsonObject sherlock = new JsonObject();
        sherlock.add("platform", platform);
        JsonObject audience = new JsonObject();
        audience.add("sherlock", sherlock);
        audience.add("universal", message(p.getProperty("universal", "")));
        JsonObject data = new JsonObject();
        data.add("audience", audience);
        JsonObject json = new JsonObject();
        json.add("data", data);
        return json;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** Basic auth against users.properties; the user's samples, or the reader check, which never says "ok". */
    private void readers(HttpExchange ex, String path) throws IOException {
        String user = user(ex);
        if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"readers\"");
            JsonObject error = new JsonObject();
            error.addProperty("status", "unauthorized");
            reply(ex, 401, error);
        } else if (path.equals("/api/samples")) {
            JsonObject json = new JsonObject();
            json.add("samples", samples(file("samples/" + user + ".csv")));
            reply(ex, 200, json);
        } else if (path.equals("/api/readers/")) {
            // licence check: no serial is registered
            JsonObject json = new JsonObject();
            json.addProperty("status", "unregistered");
            json.addProperty("sn", query(ex, "sn"));
            reply(ex, 200, json);
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    /** The user named by a Basic Authorization header whose password matches users.properties, else null. */
    private String user(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                .split(":", 2);
        String password = properties("users.properties").getProperty(pair[0]);
        return pair.length == 2 && password != null && password.equals(pair[1]) ? pair[0] : null;
    }

    /** One object per CSV row, keys from the header line; "a.b" keys nest, empty cells are left out. */
    private static JsonArray samples(Path csv) throws IOException {
        JsonArray samples = new JsonArray();
        if (!Files.exists(csv)) {
            return samples;
        }
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        String[] keys = lines.get(0).split(",", -1);
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split(",", -1);
            JsonObject sample = new JsonObject();
            for (int i = 0; i < keys.length && i < cells.length; i++) {
                if (cells[i].isEmpty()) {
                    continue;
                }
                JsonObject target = sample;
                String key = keys[i].trim();
                int dot = key.indexOf('.');
                if (dot > 0) {
                    String outer = key.substring(0, dot);
                    if (!sample.has(outer)) {
                        sample.add(outer, new JsonObject());
                    }
                    target = sample.getAsJsonObject(outer);
                    key = key.substring(dot + 1);
                }
                String cell = cells[i].trim();
                target.add(key, cell.matches("-?\\d+(\\.\\d+)?") ? new JsonPrimitive(new BigDecimal(cell))
                        : new JsonPrimitive(cell));
            }
            samples.add(sample);
        }
        return samples;
    }

    /** {"token": ..} -> the keys and ids tokens.properties holds for it, or 401 {"message": ..}. */
    private void auth(HttpExchange ex) throws IOException {
        JsonObject body;
        try (Reader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(in).getAsJsonObject();
        }
        String token = body.has("token") && !body.get("token").isJsonNull() ? body.get("token").getAsString() : "";
        Properties p = properties("tokens.properties");
        JsonObject json = new JsonObject();
        if (token.isEmpty() || p.getProperty(token + ".session_token") == null) {
            json.addProperty("message", "invalid developer token");
            reply(ex, 401, json);
            return;
        }
        for (String key : new String[] {"b2_access_key", "platform_id", "session_token"}) {
            json.addProperty(key, p.getProperty(token + "." + key));
        }
        for (String key : new String[] {"package_id", "subscription_id"}) {
            json.addProperty(key, Long.valueOf(p.getProperty(token + "." + key)));
        }
        reply(ex, 200, json);
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return "";
    }

    Properties properties(String file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file(file), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    Path file(String name) {
        for (Path folder : data) {
            if (Files.exists(folder.resolve(name))) {
                return folder.resolve(name);
            }
        }
        return data[data.length - 1].resolve(name);
    }

    static void reply(HttpExchange ex, int code, JsonObject json) throws IOException {
        reply(ex, code, "application/json", json.toString());
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
