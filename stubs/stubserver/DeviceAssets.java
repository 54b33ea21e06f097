// Stand-in for the Spectro / ColorMuse Pro model packages on cdn.device-cloud.example and for firmware.example's
// firmware lines and images: every answer is computed per request from stubs/server-data/spectro/models.properties and
// stubs/server-data/firmware/ (releases.csv and one image file per release uid).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DeviceAssets {
    static final String MODELS = "/s3/device-assets.example/spectro_one/model_packages/zips/android/";
    private static final int BANDS = 32;

    private final StubServer server;

    DeviceAssets(StubServer server) {
        this.server = server;
    }

    /** GET or HEAD of MODELS + <serial>.zip: the package, Last-Modified from models.properties; 404 for other serials. */
    void modelPackage(HttpExchange ex, String path) throws IOException {
        Path file = server.file("spectro/models.properties");
        Properties p = server.properties("spectro/models.properties");
        String serial = path.substring(MODELS.length()).replaceFirst("\\.zip$", "");
        String reader = p.getProperty("serial." + serial);
        if (reader == null) {
            StubServer.reply(ex, 404, "text/plain", "no model package for " + serial);
            return;
        }
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()).atOffset(ZoneOffset.UTC)));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            entry(out, "info.json", info(p, reader.split(",")).toString());
            entry(out, "sensor.pb", sensorModel(p));
            entry(out, "reflectance.pb", reflectanceModel());
        }
        reply(ex, "application/zip", zip.toByteArray());
    }

    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /** Batch, model, the two models in order (the LED correction after the sensor model), the tiles and tolerances. */
    private static JsonObject info(Properties p, String[] reader) {
        JsonObject info = new JsonObject();
        info.addProperty("batch", reader[1]);
        info.addProperty("model", reader[0]);
        JsonArray order = new JsonArray();
        order.add("sensor");
        order.add("reflectance");
        info.add("ann_order", order);
        JsonObject structure = new JsonObject();
        structure.add("sensor", node("sense", "spectrum_raw", true));
        structure.add("reflectance", node("spectrum", "reflectance", false));
        info.add("ann_structure", structure);
        JsonObject tiles = new JsonObject();
        for (String tile : new String[] {"white", "green", "blue"}) {
            JsonArray values = new JsonArray();
            for (String v : p.getProperty("tile." + tile).split(",")) {
                values.add(Double.parseDouble(v));
            }
            tiles.add(tile + "_spectrum", values);
            info.addProperty(tile + "_tile_tolerance", Double.parseDouble(p.getProperty("tolerance." + tile)));
        }
        info.add("verification_tile_data", tiles);
        return info;
    }

    private static JsonObject node(String input, String output, boolean ledAdjustmentAfter) {
        JsonObject node = new JsonObject();
        node.addProperty("input_node_name", input);
        JsonArray shape = new JsonArray();
        shape.add(1);
        shape.add(BANDS);
        node.add("input_node_shape", shape);
        node.addProperty("output_node_name", output);
        node.addProperty("output_node_shape", BANDS);
        node.addProperty("led_adjustment_after", ledAdjustmentAfter);
        return node;
    }

    /** Sense values -> reflectance: the inverse of the optics, W_ij = (-leakage)^(i-j) / gain_j for j <= i. */
    private static String sensorModel(Properties p) {
        double leakage = Double.parseDouble(p.getProperty("leakage"));
        double first = Double.parseDouble(p.getProperty("gain.first"));
        double last = Double.parseDouble(p.getProperty("gain.last"));
        StringBuilder model = new StringBuilder("# inverse of the readers' optics\ninput sense 32\ndense 32 linear\n");
        for (int i = 0; i < BANDS; i++) {
            for (int j = 0; j < BANDS; j++) {
                double gain = first + (last - first) * j / (BANDS - 1);
                model.append(j <= i ? (float) (Math.pow(-leakage, i - j) / gain) : 0f).append(j < BANDS - 1 ? " " : "\n");
            }
        }
        return model.append("0 ".repeat(BANDS)).append("\noutput spectrum_raw\n").toString();
    }

    /** Corrected spectrum -> reflectance, which is never negative. */
    private static String reflectanceModel() {
        StringBuilder model = new StringBuilder("# no negative reflectance\ninput spectrum 32\ndense 32 relu\n");
        for (int i = 0; i < BANDS; i++) {
            for (int j = 0; j < BANDS; j++) {
                model.append(i == j ? 1 : 0).append(j < BANDS - 1 ? " " : "\n");
            }
        }
        return model.append("0 ".repeat(BANDS)).append("\noutput reflectance\n").toString();
    }

    /**
     * /api/node_models/<model>: {"current_firmware_release": {"uid"}}; /api/node_firmware_lines/<line>:
     * {"node_firmware_releases": [{"uid", "version", "url"}]}; /firmware/<uid>.bin: the image.
     */
    void firmware(HttpExchange ex, String path) throws IOException {
        List<String> rows = Files.readAllLines(server.file("firmware/releases.csv"), StandardCharsets.UTF_8);
        JsonObject json = new JsonObject();
        JsonArray releases = new JsonArray();
        for (String row : rows.subList(1, rows.size())) {
            String[] cell = row.split(",", -1);
            if (path.equals("/api/node_models/" + cell[0]) && cell[4].equals("yes")) {
                JsonObject current = new JsonObject();
                current.addProperty("uid", cell[2]);
                json.add("current_firmware_release", current);
            } else if (path.equals("/api/node_firmware_lines/" + cell[1])) {
                JsonObject release = new JsonObject();
                release.addProperty("uid", cell[2]);
                release.addProperty("version", cell[3]);
                release.addProperty("url", "https://firmware.example/firmware/" + cell[2] + ".bin");
                releases.add(release);
            }
        }
        Path image = server.file(path.substring(1));
        if (path.matches("/firmware/[\\w-]+\\.bin") && Files.exists(image)) {
            reply(ex, "application/octet-stream", Files.readAllBytes(image));
        } else if (!releases.isEmpty()) {
            json.add("node_firmware_releases", releases);
            StubServer.reply(ex, 200, json);
        } else if (json.has("current_firmware_release")) {
            StubServer.reply(ex, 200, json);
        } else {
            StubServer.reply(ex, 404, "text/plain", "not found");
        }
    }

    /** 200 with the bytes; a HEAD gets the headers alone. */
    private static void reply(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, head ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }
}
