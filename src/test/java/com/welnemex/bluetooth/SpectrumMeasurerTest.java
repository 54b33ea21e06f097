/*
 * Tests two steps of the spectro pipeline: unpacking a served zip into files, and running a chain
 * of models read from those files. The first test builds a zip in memory and answers a Retrofit
 * call with it through an OkHttp interceptor. It checks that a whole-archive unpack writes the
 * file, and that a node pointing into a folder that does not exist fails with the shared
 * decompressFailure error. The second test writes the model description and two model files into
 * the directory given for a device id. It then runs the chain once per flag and compares the
 * outputs.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.gson.JsonParser;
import com.welnemex.bluetooth.spectro.SpectrumMeasurer;
import com.welnemex.util.zip.ZipErrors;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpectrumMeasurerTest {

    /**
     * The model description. ann_order runs m1 and then m2, and m1's output node and m2's input
     * node share the name mid. Only m1 sets led_adjustment_after, and the test expects the
     * doubling to happen after m1.
     */
    private static final String INFO = "{\"ann_order\":[\"m1\",\"m2\"],\"ann_structure\":{"
            + "\"m1\":{\"input_node_name\":\"sense\",\"input_node_shape\":[1,2],\"output_node_name\":\"mid\",\"output_node_shape\":1,\"led_adjustment_after\":true},"
            + "\"m2\":{\"input_node_name\":\"mid\",\"input_node_shape\":[1,1],\"output_node_name\":\"curve\",\"output_node_shape\":3}}}";

    /**
     * Writes the text as UTF-8, creating the file or replacing what it held.
     */
    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A Retrofit service with one relative GET; only the Call it returns is used, and the
     * interceptor below answers it.
     */
    interface Package {
        @GET("package.zip")
        Call<ResponseBody> get();
    }

    /** A call whose answer is the given zip, with no server. */
    private static Call<ResponseBody> served(byte[] zip) {
        // The interceptor never calls chain.proceed, so every request gets this 200 response with
        // the zip as its body and no connection is opened.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, zip)).build()).build();
        // The base URL only has to make a valid request; it is never contacted.
        return new Retrofit.Builder().baseUrl("https://cdn.device-cloud.example/").client(client).build()
                .create(Package.class).get();
    }

    @Test
    public void unpacksFoldersAndFailsOnAnEntryItCannotWrite() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which finishes the archive before toByteArray
        // reads it; reading inside the block would give an incomplete zip.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A directory entry, ending in a slash, comes before the file inside it, and the
            // assert below expects the file under models/.
            out.putNextEntry(new ZipEntry("models/"));
            out.putNextEntry(new ZipEntry("models/m1.pb"));
            out.write("input sense 2".getBytes(StandardCharsets.UTF_8));
        }
        File dir = context.getFilesDir();
        // Unpacks the whole archive under the app's files directory; the assert then reads
        // models/m1.pb back as text.
        new ZipFileDownloadTask(context, served(zip.toByteArray()), ZipFileNode.all(dir), null).download();
        assertEquals("input sense 2", new String(Files.readAllBytes(new File(dir, "models/m1.pb").toPath()), StandardCharsets.UTF_8));

        // This node names entry m1 but points into a folder, missing, that the test never creates.
        List<ZipFileNode> missing = List.of(new ZipFileNode("m1", new File(dir, "missing/m1.pb")));
        ZipFileDownloadTask task = new ZipFileDownloadTask(context, served(zip.toByteArray()), missing, null);
        // assertSame requires the very instance ZipErrors.decompressFailure, not just any
        // IOException.
        assertSame(ZipErrors.decompressFailure, assertThrows(IOException.class, task::download));
    }

    @Test
    public void runsTheModelChainOfTheUnpackedZip() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // mkdirs is needed because the files below are written before anything else creates this
        // per-device directory.
        File dir = SpectrumMeasurer.getModelDirectory(context, "563412EEFFC0");
        dir.mkdirs();
        write(dir, "info.json", INFO);
        // Read as weights 1 1 and bias 0, m1 gives 0.25 + 0.5 = 0.75, which relu leaves as it is.
        write(dir, "m1.pb", "input sense 2\ndense 1 relu  1 1  0\noutput mid");
        // m2 maps one input to three with weights 1 2 3 and biases 0 0 0.5. The doubled 1.5
        // therefore gives 1.5, 3 and 4.5 + 0.5 = 5.
        write(dir, "m2.pb", "input mid 1\ndense 3 linear  1 2 3  0 0 0.5\noutput curve");
        // The model list is parsed from the same JSON that was written to info.json, so the list
        // and the directory agree.
        List<SpectrumMeasurer.CalibrationSpectrum> models = CalibrationJson.readAnnotations(
                JsonParser.parseString(INFO).getAsJsonObject());
        float[] sense = {0.25f, 0.5f};

        // m1 sums to 0.75, the correction doubles it, m2 spreads it over a larger output
        float[] raw = SpectrumMeasurer.runModels(context, "563412EEFFC0", models, sense,
                SpectroDevice.scaleFunction(new float[]{2f}), SpectroDevice.FLAG_RAW);
        assertArrayEquals(new float[]{1.5f, 3f, 5f}, raw, 1e-6f);

        // With FLAG_WHITE_TILE the result is m1's 0.75 alone, neither doubled nor passed through
        // m2.
        float[] white = SpectrumMeasurer.runModels(context, "563412EEFFC0", models, sense,
                SpectroDevice.scaleFunction(new float[]{2f}), SpectroDevice.FLAG_WHITE_TILE);
        assertArrayEquals(new float[]{0.75f}, white, 1e-6f);
    }
}
