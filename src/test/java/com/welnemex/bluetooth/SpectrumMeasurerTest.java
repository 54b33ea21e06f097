package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.google.gson.JsonParser;
import com.welnemex.bluetooth.spectro.SpectrumMeasurer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpectrumMeasurerTest {

    private static final String INFO = "{\"ann_order\":[\"m1\",\"m2\"],\"ann_structure\":{"
            + "\"m1\":{\"input_node_name\":\"sense\",\"input_node_shape\":[1,2],\"output_node_name\":\"mid\",\"output_node_shape\":1,\"led_adjustment_after\":true},"
            + "\"m2\":{\"input_node_name\":\"mid\",\"input_node_shape\":[1,1],\"output_node_name\":\"curve\",\"output_node_shape\":3}}}";

    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void runsTheModelChainOfTheUnpackedZip() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = SpectrumMeasurer.getModelDirectory(context, "563412EEFFC0");
        dir.mkdirs();
        write(dir, "info.json", INFO);
        write(dir, "m1.pb", "input sense 2\ndense 1 relu  1 1  0\noutput mid");
        write(dir, "m2.pb", "input mid 1\ndense 3 linear  1 2 3  0 0 0.5\noutput curve");
        List<SpectrumMeasurer.CalibrationSpectrum> models = CalibrationJson.readAnnotations(
                JsonParser.parseString(INFO).getAsJsonObject());
        float[] sense = {0.25f, 0.5f};

        // m1 sums to 0.75, the correction doubles it, m2 spreads it over a larger output
        float[] raw = SpectrumMeasurer.runModels(context, "563412EEFFC0", models, sense,
                SpectroDevice.scaleFunction(new float[]{2f}), SpectroDevice.FLAG_RAW);
        assertArrayEquals(new float[]{1.5f, 3f, 5f}, raw, 1e-6f);

        float[] white = SpectrumMeasurer.runModels(context, "563412EEFFC0", models, sense,
                SpectroDevice.scaleFunction(new float[]{2f}), SpectroDevice.FLAG_WHITE_TILE);
        assertArrayEquals(new float[]{0.75f}, white, 1e-6f);
    }
}
