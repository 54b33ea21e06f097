/*
 * Stand-in for TensorFlow's Android inference library (its native runtime cannot run here). It
 * evaluates model files of a small text format of its own instead of frozen graphs: whitespace-
 * separated tokens, '#' starts a comment that runs to the end of the line.
 *
 *   input <name> <size>
 *   dense <outputs> <linear|relu|sigmoid|tanh>   then outputs x inputs weights (one row per output),
 *                                                then <outputs> biases; repeat per layer
 *   output <name>
 *
 * Each layer computes y_j = activation(sum_i w_ji * x_i + b_j) from the previous layer's values.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Unlike TensorFlow, which runs a frozen graph in a native session, this evaluates the parsed
 * dense layers in plain Java: feed keeps a copy of one input vector, run pushes it through the
 * layers in order, and fetch copies out the result.
 */
public class TensorFlowInferenceInterface {

    private String inputName;
    private int inputSize;
    private String outputName;
    private final List<float[][]> weights = new ArrayList<>();
    private final List<float[]> biases = new ArrayList<>();
    private final List<String> activations = new ArrayList<>();
    private float[] input;
    private float[] output;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        // TensorFlow strips an asset-URI prefix from the name and falls back to opening a plain
        // file path; this stub opens the name as an asset exactly as given.
        try (InputStream in = assetManager.open(model)) {
            load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public TensorFlowInferenceInterface(InputStream is) {
        try {
            load(is);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from the input stream", e);
        }
    }

    private void load(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).replaceAll("#[^\n]*", " ");
        try (Scanner tokens = new Scanner(text)) {
            int size = 0;
            while (tokens.hasNext()) {
                String keyword = tokens.next();
                switch (keyword) {
                    case "input":
                        inputName = tokens.next();
                        inputSize = size = tokens.nextInt();
                        break;
                    case "dense":
                        int outputs = tokens.nextInt();
                        activations.add(tokens.next());
                        float[][] w = new float[outputs][size];
                        for (float[] row : w) {
                            for (int i = 0; i < size; i++) {
                                row[i] = Float.parseFloat(tokens.next());
                            }
                        }
                        float[] b = new float[outputs];
                        for (int j = 0; j < outputs; j++) {
                            b[j] = Float.parseFloat(tokens.next());
                        }
                        weights.add(w);
                        biases.add(b);
                        size = outputs;
                        break;
                    case "output":
                        outputName = tokens.next();
                        break;
                    default:
                        throw new IOException("unknown model keyword: " + keyword);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("malformed model file", e);
        }
        if (inputName == null || outputName == null) {
            throw new IOException("model file needs an input and an output");
        }
    }

    public void feed(String inputName, float[] src, long... dims) {
        long count = 1;
        for (long dim : dims) {
            count *= dim;
        }
        if (!inputName.equals(this.inputName) || count != src.length || src.length != inputSize) {
            throw new IllegalArgumentException("cannot feed " + src.length + " values to '" + inputName + "'");
        }
        input = src.clone();
    }

    public void run(String[] outputNames) {
        for (String name : outputNames) {
            if (!name.equals(outputName)) {
                throw new IllegalArgumentException("no output node '" + name + "'");
            }
        }
        float[] x = input;
        for (int layer = 0; layer < weights.size(); layer++) {
            float[][] w = weights.get(layer);
            float[] y = biases.get(layer).clone();
            for (int j = 0; j < y.length; j++) {
                for (int i = 0; i < x.length; i++) {
                    y[j] += w[j][i] * x[i];
                }
                y[j] = activate(activations.get(layer), y[j]);
            }
            x = y;
        }
        output = x;
    }

    private static float activate(String activation, float v) {
        switch (activation) {
            case "relu":
                return Math.max(v, 0f);
            case "sigmoid":
                return (float) (1 / (1 + Math.exp(-v)));
            case "tanh":
                return (float) Math.tanh(v);
            default:
                return v;
        }
    }

    /**
     * Copies the last run's output into dst; a shorter dst overflows, a longer one keeps its tail.
     */
    public void fetch(String outputName, float[] dst) {
        if (!outputName.equals(this.outputName) || output == null) {
            throw new IllegalArgumentException("no output for '" + outputName + "'");
        }
        if (dst.length < output.length) {
            throw new BufferOverflowException();
        }
        System.arraycopy(output, 0, dst, 0, output.length);
    }

    /**
     * TensorFlow's close releases the session and graph, leaving the object unusable; here only
     * the last input and output are dropped, and the loaded layers stay usable.
     */
    public void close() {
        input = null;
        output = null;
    }
}
