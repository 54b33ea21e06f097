// Stand-in for the product servers (api.palette.example ss/ and s3/, products.example ss/): every answer is computed per
// request from the catalogue stubs/server-data/products.json; the catalogue zip holds an SQLite filter database
// (written with sqlite-jdbc) and the product store in the Realm stand-in's file format.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Products {

    private final StubServer server;

    Products(StubServer server) {
        this.server = server;
    }

    void handle(HttpExchange ex, String host, String path) throws Exception {
        String zip = "/s3/assets.palette.example/product-db-zips/v1/vp-dbs-";
        if (path.equals("/ss/v2/status")) {
            reply(ex, new JsonObject());
        } else if (host.equals("api.palette.example") && path.startsWith(zip) && path.endsWith(".zip")) {
            String pkg = path.substring(zip.length(), path.length() - 4);
            if (!packages().contains(pkg)) {
                StubServer.reply(ex, 404, "text/plain", "not found");
                return;
            }
            byte[] bytes = catalogueZip(pkg);
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } else if (!path.startsWith("/ss/v2/")) {
            StubServer.reply(ex, 404, "text/plain", "not found");
        } else if (!session(ex)) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "invalid session");
            StubServer.reply(ex, 401, error);
        } else if (path.equals("/ss/v2/download2_status")) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject json = new JsonObject();
            json.addProperty("products_updated_at", iso.format(Files.getLastModifiedTime(catalogueFile()).toMillis()));
            reply(ex, json);
        } else {
            JsonObject body = new JsonObject();
            if (ex.getRequestMethod().equals("POST")) {
                try (Reader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(in);
                    body = parsed.isJsonObject() ? parsed.getAsJsonObject() : body;
                }
            }
            answer(ex, path.substring("/ss/v2/".length()), body);
        }
    }

    private void answer(HttpExchange ex, String call, JsonObject body) throws IOException {
        List<JsonObject> products = catalogue();
        JsonObject json = new JsonObject();
        switch (call) {
            case "count":
                json.addProperty("count", products.size());
                reply(ex, json);
                return;
            case "products":
                JsonArray page = new JsonArray();
                page(products, body).forEach(page::add);
                StubServer.reply(ex, 200, "application/json", page.toString());
                return;
            case "product":
                for (JsonObject product : products) {
                    if (product.get("uuid").getAsString().equals(string(body, "uuid"))) {
                        reply(ex, product);
                        return;
                    }
                }
                json.addProperty("message", "no such product");
                StubServer.reply(ex, 404, json);
                return;
            case "filters3":
            case "filters3/inspirations":
                filters(ex, products, call.endsWith("inspirations"), attributes(body));
                return;
            case "search2":
                search(ex, products, body.has("search") ? body.getAsJsonObject("search") : body);
                return;
            default:
                StubServer.reply(ex, 404, "text/plain", "not found");
        }
    }

    /**
     * Products (or inspirations) that match the values sent; "available_filters" are the values found on them, and
     * "all_filters" those found on all products (or inspirations).
     */
    private static void filters(HttpExchange ex, List<JsonObject> products, boolean inspirations, JsonObject selected)
            throws IOException {
        Map<String, TreeSet<String>> all = new TreeMap<>();
        Map<String, TreeSet<String>> available = new TreeMap<>();
        for (JsonObject product : products) {
            if (inspiration(product) != inspirations) {
                continue;
            }
            boolean matches = matches(product, selected);
            for (JsonElement filter : product.getAsJsonArray("filters")) {
                String key = string(filter.getAsJsonObject(), "k");
                String value = string(filter.getAsJsonObject(), "vt");
                all.computeIfAbsent(key, k -> new TreeSet<>()).add(value);
                if (matches) {
                    available.computeIfAbsent(key, k -> new TreeSet<>()).add(value);
                }
            }
        }
        JsonObject json = new JsonObject();
        json.add("available_filters", filterArray(available));
        json.add("all_filters", filterArray(all));
        reply(ex, json);
    }

    private static JsonArray filterArray(Map<String, TreeSet<String>> filters) {
        JsonArray array = new JsonArray();
        filters.forEach((key, values) -> {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter_key", key);
            JsonArray list = new JsonArray();
            for (String value : values) {
                JsonObject item = new JsonObject();
                item.addProperty("filter_value", value);
                list.add(item);
            }
            filter.add("filter_values", list);
            array.add(filter);
        });
        return array;
    }

    /**
     * The products (inspirations only when a category is asked) that match the filters and the text term, ranked by dE2000 against the colour sent (the adjusted
     * Lab against each colour's adjusted Lab, each device Lab sent, in unifiedBatchLabs or at the top level, against the
     * colour's batch of that name; the best wins),
     * then in the sort order sent; {"count": all matches, "products": the page asked, each with its "dE"}.
     */
    private static void search(HttpExchange ex, List<JsonObject> products, JsonObject search) throws IOException {
        JsonObject selected = attributes(search);
        String text = search.has("text_term") ? string(search, "text_term").toLowerCase() : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : products) {
            boolean asked = !inspiration(product) || selected.has("category");
            if (asked && matches(product, selected) && (text == null || words(product).contains(text))) {
                JsonObject result = product.deepCopy();
                if (search.has("adjusted_lab")) {
                    result.addProperty("dE", deltaE(product, search));
                }
                found.add(result);
            }
        }
        Comparator<JsonObject> order = Comparator.comparingDouble(p -> p.has("dE") ? p.get("dE").getAsDouble() : 0);
        for (JsonElement sort : search.has("sort") ? search.getAsJsonArray("sort") : new JsonArray()) {
            for (Map.Entry<String, JsonElement> entry : sort.getAsJsonObject().entrySet()) {
                Comparator<JsonObject> byKey = (a, b) -> compare(sortValue(a, entry.getKey()), sortValue(b, entry.getKey()));
                order = order.thenComparing(entry.getValue().getAsString().equals("DESC") ? byKey.reversed() : byKey);
            }
        }
        found.sort(order);
        JsonArray page = new JsonArray();
        page(found, search).forEach(page::add);
        JsonObject json = new JsonObject();
        json.addProperty("count", found.size());
        json.add("products", page);
        reply(ex, json);
    }

    private static double deltaE(JsonObject product, JsonObject search) {
        Lab adjusted = new Lab(search.getAsJsonObject("adjusted_lab"));
        JsonArray devices = search.has("unifiedBatchLabs") ? search.getAsJsonArray("unifiedBatchLabs").deepCopy() : new JsonArray();
        if (search.has("device_lab")) {
            devices.add(search); // the top-level device_lab and device_batch
        }
        double best = Double.MAX_VALUE;
        for (JsonElement color : product.getAsJsonArray("colors")) {
            JsonObject c = color.getAsJsonObject();
            best = Math.min(best, adjusted.compare(ColorDelta.Types.DeltaE2000, new Lab(c.getAsJsonObject("lab"))));
            for (JsonElement device : devices) {
                for (JsonElement batch : c.has("mcs") ? c.getAsJsonArray("mcs") : new JsonArray()) {
                    if (string(batch.getAsJsonObject(), "batch").equals(string(device.getAsJsonObject(), "device_batch"))) {
                        best = Math.min(best, new Lab(device.getAsJsonObject().getAsJsonObject("device_lab"))
                                .compare(ColorDelta.Types.DeltaE2000, new Lab(batch.getAsJsonObject().getAsJsonObject("lab"))));
                    }
                }
            }
        }
        return best;
    }

    private static String sortValue(JsonObject product, String key) {
        JsonObject sorts = product.getAsJsonObject("sorts");
        return sorts.has(key) ? sorts.get(key).getAsString() : "";
    }

    /** Numbers by value, words ignoring case. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    /** The skip/limit window of a list (all of it when the body names none). */
    private static List<JsonObject> page(List<JsonObject> list, JsonObject body) {
        int skip = Math.min(list.size(), body.has("skip") ? body.get("skip").getAsInt() : 0);
        int limit = body.has("limit") ? body.get("limit").getAsInt() : list.size();
        return list.subList(skip, Math.min(list.size(), skip + limit));
    }

    /** Name, code and translated attribute values, lower case, for the text term. */
    private static String words(JsonObject product) {
        StringBuilder words = new StringBuilder(sortValue(product, "name") + "\n" + sortValue(product, "code"));
        for (JsonElement attribute : product.getAsJsonArray("product_attributes")) {
            words.append('\n').append(string(attribute.getAsJsonObject(), "vt"));
        }
        return words.toString().toLowerCase();
    }

    private static JsonObject attributes(JsonObject body) {
        JsonObject filter = body.has("filter") ? body.getAsJsonObject("filter") : new JsonObject();
        return filter.has("attributes") ? filter.getAsJsonObject("attributes") : new JsonObject();
    }

    /** Whether the product has, for each key sent, a filter with one of its values (raw or translated). */
    private static boolean matches(JsonObject product, JsonObject attributes) {
        for (Map.Entry<String, JsonElement> selected : attributes.entrySet()) {
            boolean any = false;
            for (JsonElement filter : product.getAsJsonArray("filters")) {
                JsonObject f = filter.getAsJsonObject();
                for (JsonElement value : selected.getValue().getAsJsonArray()) {
                    any |= string(f, "k").equals(selected.getKey())
                            && (string(f, "v").equals(value.getAsString()) || string(f, "vt").equals(value.getAsString()));
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    static boolean inspiration(JsonObject product) {
        for (JsonElement filter : product.getAsJsonArray("filters")) {
            JsonObject f = filter.getAsJsonObject();
            if (string(f, "k").equals("category") && string(f, "v").equals("inspirations")) {
                return true;
            }
        }
        return false;
    }

    private byte[] catalogueZip(String pkg) throws Exception {
        List<JsonObject> products = catalogue();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(pkg + "_filters.db"));
            zip.write(filterDatabase(products));
            zip.putNextEntry(new ZipEntry(pkg + ".realm"));
            zip.write(ProductStore.write(products));
        }
        return bytes.toByteArray();
    }

    /**
     * Table product_filters as ProductFilterDatabase reads it, one row per product filter, hashed as the SDK hashes
     * the values it selects; schema version 1.
     */
    private static byte[] filterDatabase(List<JsonObject> products) throws Exception {
        Path file = Files.createTempFile("filters", ".db");
        try {
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
                 Statement statement = db.createStatement()) {
                statement.executeUpdate("CREATE TABLE product_filters (hash INTEGER, filterKey TEXT, translatedKey TEXT,"
                        + " filterValue TEXT, translatedValue TEXT, productUUID TEXT, isInspiration INTEGER)");
                statement.executeUpdate("PRAGMA user_version = 1");
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO product_filters (hash, filterKey,"
                        + " translatedKey, filterValue, translatedValue, productUUID, isInspiration) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    for (JsonObject product : products) {
                        for (JsonElement filter : product.getAsJsonArray("filters")) {
                            JsonObject f = filter.getAsJsonObject();
                            insert.setLong(1, ProductAttribute.hashCode(new ProductKeyValue(f, true)));
                            insert.setString(2, string(f, "k"));
                            insert.setString(3, string(f, "kt"));
                            insert.setString(4, string(f, "v"));
                            insert.setString(5, string(f, "vt"));
                            insert.setString(6, string(product, "uuid"));
                            insert.setInt(7, inspiration(product) ? 1 : 0);
                            insert.executeUpdate();
                        }
                    }
                }
            }
            return Files.readAllBytes(file);
        } finally {
            Files.delete(file);
        }
    }

    /** Session-Token and CAS_SUB_ID as the sign-in in tokens.properties handed them out. */
    private boolean session(HttpExchange ex) throws IOException {
        Properties p = server.properties("tokens.properties");
        String session = String.valueOf(ex.getRequestHeaders().getFirst("Session-Token"));
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(".session_token") && p.getProperty(key).equals(session)) {
                String token = key.substring(0, key.length() - ".session_token".length());
                return p.getProperty(token + ".subscription_id", "").equals(ex.getRequestHeaders().getFirst("CAS_SUB_ID"));
            }
        }
        return false;
    }

    private List<String> packages() throws IOException {
        Properties p = server.properties("tokens.properties");
        List<String> packages = new ArrayList<>();
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(".package_id")) {
                packages.add(p.getProperty(key));
            }
        }
        return packages;
    }

    private Path catalogueFile() {
        return server.file("products.json");
    }

    private List<JsonObject> catalogue() throws IOException {
        List<JsonObject> products = new ArrayList<>();
        try (Reader in = Files.newBufferedReader(catalogueFile(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(in).getAsJsonArray().forEach(p -> products.add(p.getAsJsonObject()));
        }
        return products;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static void reply(HttpExchange ex, JsonObject json) throws IOException {
        StubServer.reply(ex, 200, json);
    }
}
