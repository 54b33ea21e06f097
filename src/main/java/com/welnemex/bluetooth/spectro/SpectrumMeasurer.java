/*
 * Downloads and runs chains of TensorFlow models that turn raw sensor readings into calibrated
 * spectra. Model packages are fetched as zip files into a per-model cache folder under spectro,
 * either on the calling thread or on a background task that reports failure to a listener.
 * runModels opens each listed model file that exists and feeds it the current input. Each output
 * becomes the next model's input, and the chain can stop early at an LED-adjusted model when the
 * request flags ask for that stage's result.
 */
package com.welnemex.bluetooth.spectro;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ColorCloudApi;
import com.welnemex.bluetooth.SpectroDevice;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Function;

import okhttp3.ResponseBody;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import retrofit2.Call;

public class SpectrumMeasurer extends TensorFlowInferenceInterface implements AutoCloseable {

    public SpectrumMeasurer(AssetManager assetManager, String model) {
        super(assetManager, model);
    }

    private SpectrumMeasurer(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Returns cache/spectro/<model> without creating it; downloadModel creates the folder and
     * runModels reads model files from it.
     */
    public static File getModelDirectory(Context context, String model) {
        File spectroDirectory = new File(context.getCacheDir(), "spectro");
        return new File(spectroDirectory, model);
    }

    private static File getModelFile(Context context, String model, String name) {
        File directory = getModelDirectory(context, model);
        if(!directory.exists()) {
            // Only logs when the folder is missing; the returned file then does not exist, and
            // runModels skips that model.
            Log.wtf("Variable-SDK", "model file missing");
        }
        return new File(directory, name);
    }

    /**
     * Describes one model in a chain as read from JSON: the graph node names, the input tensor
     * shape, the output length, and whether its output is an LED-adjusted stage, which defaults to
     * false when the key is absent.
     */
    public static final class CalibrationSpectrum {

        private String outputNodeName;
        private String inputNodeName;
        private long[] inputNodeShape;
        private int outputNodeShape;
        private boolean ledAdjustmentAfter;
        public String fileName;

        public CalibrationSpectrum(String name, JsonObject object) {
            this.fileName = name;
            this.outputNodeName = object.get("output_node_name").getAsString();
            this.inputNodeName = object.get("input_node_name").getAsString();
            this.outputNodeShape = object.get("output_node_shape").getAsInt();
            this.ledAdjustmentAfter = (object.has("led_adjustment_after")) && object.get("led_adjustment_after").getAsBoolean();

            JsonArray inputNodeShape = object.getAsJsonArray("input_node_shape");
            this.inputNodeShape = new long[inputNodeShape.size()];

            int i = 0;
            for (JsonElement element : inputNodeShape) {
                this.inputNodeShape[i++] = element.getAsLong();
            }

        }

    }

    public static CompletableFuture downloadModelAsync(Context context, final String model, final ProgressListener progressListener, final OnErrorListener<VariableException> errorListener) {
        // An exception thrown by the download is caught in downloadModelSafely, so the returned
        // future still completes normally when the download fails.
        return CompletableFuture.runAsync(() -> downloadModelSafely(context, model, progressListener, errorListener));
    }

    public static void downloadModel(Context context, String model, ProgressListener listener) throws IOException {
        try {
            File directory = getModelDirectory(context, model);

            if(!directory.exists() && !directory.mkdirs()) {
                throw new IOException("failed to create directory");
            }

            List<ZipFileNode> nodes = ZipFileNode.all(directory);
            Call<ResponseBody> call = ColorCloudApi.fetchModelPackage(model);
            new ZipFileDownloadTask(context, call, nodes, listener).download();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static void downloadModelSafely(Context context, String model, ProgressListener progressListener, final OnErrorListener errorListener) {

        try {
            downloadModel(context, model, progressListener);
        } catch (Exception e) {

            if(errorListener != null) {
                // The error callback is handed to ThreadMarshaller rather than called on the
                // thread running the download; without a listener the failure goes unreported.
                ThreadMarshaller.dispatch(()-> reportDownloadError(errorListener));
            }

        }

    }

    private static void reportDownloadError(OnErrorListener onErrorListener) {
        onErrorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failure to download and decompress zip"));
    }

    /**
     * Models run in list order, and each reads its file from the folder named by serial. The first
     * model is fed rawColor and each later one gets the previous output. Returns null on an
     * IOException, and also when no model file exists, since result is then never assigned.
     */
    public static float[] runModels(Context context, String serial, List<CalibrationSpectrum> models,
                                    float[] rawColor, Function<float[], Void> uncaliratedResult, long requestFlags) {

        float[] result = null;
        for (CalibrationSpectrum model : models) {

            File modelFile = getModelFile(context, serial, model.fileName);

            if(modelFile.exists()) {

                // Allocates on the first model that runs, or when the output length differs from
                // the previous model's; otherwise the previous output array is reused to receive
                // this model's output.
                if (result == null || result.length != model.outputNodeShape) {
                    // Sized by each model's output shape, so a larger later output fits.
                    result = new float[model.outputNodeShape];
                }

                try (FileInputStream fileInputStream = new FileInputStream(modelFile);
                     SpectrumMeasurer measurer = new SpectrumMeasurer(fileInputStream)) {
                    // Input is fed under the model's input node name and shaped to its declared
                    // input shape.
                    measurer.feed(model.inputNodeName, rawColor, model.inputNodeShape);
                    measurer.run(new String[] { model.outputNodeName });
                    measurer.fetch(model.outputNodeName, result);
                    result = resizeArray(result, model.outputNodeShape);

                    if(model.ledAdjustmentAfter) {

                        // A flag test passes only when every bit of that flag is set. With the
                        // white-tile flag, the first LED-adjusted output is returned at once.
                        // Otherwise the raw flag hands this output to uncaliratedResult and the
                        // calibrated flag returns it; with neither flag set, the chain goes on.
                        if ((SpectroDevice.FLAG_WHITE_TILE & requestFlags) == SpectroDevice.FLAG_WHITE_TILE) {
                            // don't check for raw / calibrated flags on white tile predictions
                            return result;
                        } else {

                            if ((SpectroDevice.FLAG_RAW & requestFlags) == SpectroDevice.FLAG_RAW) {
                                uncaliratedResult.apply(result);
                            }

                            if ((SpectroDevice.FLAG_CALIBRATED & requestFlags) == SpectroDevice.FLAG_CALIBRATED) {
                                return result;
                            }

                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // This model's output becomes the input of the next model whose file exists.
                rawColor = result;

            }

        }

        return result;

    }

    /**
     * Returns the same array when the length already matches; otherwise copies as many leading
     * values as fit, so 4 values resized to 6 leave two trailing zeros, and 6 values resized to 4
     * keep the first four.
     */
    private static float[] resizeArray(float[] oldArray, int size) {

        if(oldArray.length == size) {
            return oldArray;
        }

        float[] newArray = new float[size];
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length > size ? size : oldArray.length);
        return newArray;
    }

}
