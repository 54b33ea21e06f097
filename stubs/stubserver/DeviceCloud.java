// The device cloud's ColorMuse data for the server stand-in (cdn.device-cloud.example) and the simulated ColorMuse
// reader: each unit's ChromaDevice calibration and each batch's alignment, computed from colormuse.properties.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * A batch's units share a sensor: its counts for a colour are sensor times the colour's XYZ (D50, 0-100) adapted by
 * Bradford to the white the colour model uses, plus the dark offset. The calibration rows follow from that: one row
 * of counts without offset per factory patch, the cap's counts with offset, then the offset.
 */
public final class DeviceCloud {
    /** Maps the model's scaled input [L/100, (a+128)/256, (b+128)/256] back to L, a, b. */
    private static final String IDENTITY = "{\"shape\":[3,3],\"layerTypes\":[\"InputLayer\",\"LinearLayer\"],"
            + "\"weights\":[[[100,0,0],[0,256,0],[0,0,256]]],\"biasWeights\":[[0,-128,-128]]}";
    private static final double[] D50 = {0.96422, 1, 0.82521};
    private static final double[] WHITE = {0.974, 1, 1.082};
    private static final double[][] BRADFORD = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
    private static final double[][] BRADFORD_INVERSE = {{0.9869929, -0.1470543, 0.1599627},
            {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

    private final Properties p = new Properties();
    private final long updated;

    public DeviceCloud(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        updated = Files.getLastModifiedTime(file).toMillis() / 1000;
    }

    /** The data in stubs/server-data (or the folder named by the property stubserver.data). */
    public static DeviceCloud load() throws IOException {
        return new DeviceCloud(Paths.get(System.getProperty("stubserver.data", "stubs/server-data"), "colormuse.properties"));
    }

    /** The unit's batch, or null for a serial the cloud does not know. */
    public String batch(String serial) {
        return p.getProperty("unit." + serial);
    }

    /** The unit's counts for a colour (Lab, D50/2 degrees), before its own gain. */
    public double[] counts(String serial, double[] lab) {
        String batch = "batch." + batch(serial) + ".";
        double[] counts = times(rows(batch + "sensor"), adapt(xyz(lab)));
        double[] offset = rows(batch + "offset")[0];
        for (int i = 0; i < 3; i++) {
            counts[i] += offset[i];
        }
        return counts;
    }

    /** The unit's counts on its calibration cap, before its own gain. */
    public double[] capCounts(String serial) {
        return counts(serial, rows("batch." + batch(serial) + ".cap")[0]);
    }

    /** The ChromaDevice message of a known serial: one calibration of its batch, with one adjustment method. */
    public ChromaDevice chromaDevice(String serial) {
        String batch = batch(serial);
        String key = "batch." + batch + ".";
        double[][] sensor = rows(key + "sensor");
        JsonArray senses = new JsonArray();
        JsonArray references = new JsonArray();
        for (double[] patch : rows(key + "patches")) {
            double[] xyz = xyz(patch);
            references.add(array(xyz));
            senses.add(sense(times(sensor, adapt(xyz))));
        }
        senses.add(sense(capCounts(serial)));
        senses.add(sense(rows(key + "offset")[0]));
        JsonObject reference = new JsonObject();
        reference.add("xyz_d50", references);
        return ChromaDevice.newBuilder().setSerial(serial).setChromaModel(p.getProperty(key + "model"))
                .setUpdatedAt((int) updated)
                .addCalibrations(ChromaDevice.ChromaCalibration.newBuilder().setPriority(1)
                        .setDataJson(senses.toString()).setCalColorSetName("batch " + batch + " patches")
                        .setCalColorSetReferenceDataJson(reference.toString())
                        .setBatch(ChromaDevice.ChromaBatch.newBuilder().setBatchNumber(Integer.parseInt(batch))
                                .addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder()
                                        .setAdjustmentMethodData(IDENTITY).setAdjustmentMethodType("ColorNetwork")
                                        .setPhysicalTextureType(p.getProperty(key + "texture")).setPriority(1)
                                        .setDesc("factory network"))))
                .build();
    }

    /** {"priorities": keys, "uANN": {batch: {key: network}}, "aANN": {"95": network}}, or null for an unknown batch. */
    public JsonObject alignment(String batch) {
        String networks = p.getProperty("batch." + batch + ".networks");
        if (networks == null) {
            return null;
        }
        JsonArray priorities = new JsonArray();
        JsonObject unified = new JsonObject();
        for (String network : networks.trim().split("\\s+")) {
            priorities.add(network);
            unified.add(network, JsonParser.parseString(IDENTITY));
        }
        JsonObject uANN = new JsonObject();
        uANN.add(batch, unified);
        JsonObject aANN = new JsonObject();
        aANN.add("95", JsonParser.parseString(IDENTITY));
        JsonObject json = new JsonObject();
        json.add("priorities", priorities);
        json.add("uANN", uANN);
        json.add("aANN", aANN);
        return json;
    }

    /** Rows of numbers, ";" between rows. */
    private double[][] rows(String key) {
        String[] rows = p.getProperty(key).split(";");
        double[][] values = new double[rows.length][3];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = rows[i].trim().split("\\s+");
            for (int j = 0; j < 3; j++) {
                values[i][j] = Double.parseDouble(cells[j]);
            }
        }
        return values;
    }

    private static JsonObject sense(double[] counts) {
        JsonObject row = new JsonObject();
        row.addProperty("redSense", Math.round(counts[0]));
        row.addProperty("greenSense", Math.round(counts[1]));
        row.addProperty("blueSense", Math.round(counts[2]));
        return row;
    }

    private static JsonArray array(double[] values) {
        JsonArray array = new JsonArray();
        for (double value : values) {
            array.add(value);
        }
        return array;
    }

    /** CIE Lab to XYZ (0-100) with the D50 white. */
    private static double[] xyz(double[] lab) {
        double fy = (lab[0] + 16) / 116;
        double[] f = {fy + lab[1] / 500, fy, fy - lab[2] / 200};
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            xyz[i] = 100 * D50[i] * (f[i] > 6.0 / 29 ? f[i] * f[i] * f[i] : 3 * (6.0 / 29) * (6.0 / 29) * (f[i] - 4.0 / 29));
        }
        return xyz;
    }

    /** Bradford adaptation from D50 to WHITE. */
    private static double[] adapt(double[] xyz) {
        double[] source = times(BRADFORD, D50);
        double[] target = times(BRADFORD, WHITE);
        double[] cone = times(BRADFORD, xyz);
        for (int i = 0; i < 3; i++) {
            cone[i] *= target[i] / source[i];
        }
        return times(BRADFORD_INVERSE, cone);
    }

    private static double[] times(double[][] m, double[] v) {
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
        }
        return r;
    }
}
