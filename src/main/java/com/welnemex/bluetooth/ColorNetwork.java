/*
 * Corrects a Lab color with a small fully connected neural network whose layers, weights and
 * biases are filled from Gson's @Expose fields. correctLab scales L, a and b into roughly 0..1,
 * predict chooses a network for the observer, and forward runs it layer by layer, each layer
 * feeding its outputs into the next. The nested degree_order_2 and degree_order_10 networks have
 * the same layout and are run by the same static forward.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.Expose;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.util.MatrixUtil;

import java.util.ArrayList;
import java.util.List;

public class ColorNetwork implements ColorCorrector {

    /**
     * Entry i-1 holds one bias per neuron of layer i.
     */
    @Expose public List<List<Double>> biasWeights = new ArrayList<>();
    /**
     * Entry i is the neuron count of layer i; entry 0 is the input layer and forward never reads
     * it.
     */
    @Expose public List<Integer> shape = new ArrayList<>();
    /**
     * Entry 0 is skipped as the input layer; any type other than ReluLayer or SigmoidLayer passes
     * values through unchanged.
     */
    @Expose public List<String> layerTypes = new ArrayList<>();

    @Expose public ColorNetwork degree_order_2;
    @Expose public ColorNetwork degree_order_10;

    /**
     * weights.get(i-1).get(j) is the row dotted with the previous layer's outputs to get neuron j
     * of layer i.
     */
    @Expose public List<List<double[]>> weights = new ArrayList<>();

    private double applyActivation(String type, double x) {
        switch (type) {
            case "ReluLayer":
                return Math.max(x, 0);
            case "SigmoidLayer":
                return 1.0 / (1 + Math.exp(-x));
        }
        
        return x;
    }
    
    /**
     * With fewer than two layer types the loop never runs and null is returned; with three, two
     * weighted layers run and the last layer's outputs are the result.
     */
    private static double[] forward(ColorNetwork network, double[] xs) {
        double[] result = null;
        for (int i = 1; i < network.layerTypes.size(); i++) {
            List<Double> biases = network.biasWeights.get(i - 1);
            List<double[]> layerWeights = network.weights.get(i - 1);
            int shape = network.shape.get(i);
            String activationType = network.layerTypes.get(i);
            
            double[] outputs = new double[shape];
            for (int j = 0; j < shape; j++) {
                outputs[j] = network.applyActivation(activationType, MatrixUtil.dot(layerWeights.get(j), xs) + biases.get(j));
            }
            
            xs = outputs;
            result = xs;
        }
        
        return result;
    }    
    
    private double[] predict(double[] xs, Observer observer) {
        switch (observer) {
            // With no network for the observer, this network's own layers are used.
            case TEN_DEGREE:
                if (degree_order_10 == null) {
                    return forward(this, xs);
                } else {
                    return forward(degree_order_10, xs);
                }
            default:
                if (degree_order_2 == null) {
                    return forward(this, xs);
                } else {
                    return forward(degree_order_2, xs);
                }
        }
    }
    
    @Override
    public Lab correctLab(Lab lab, Observer observer) {
        double[] xs = lab.toArray();
        // Example: L 50 becomes 0.5, a 0 becomes 0.5, b -128 becomes 0.
        xs[0] = xs[0] / 100.0;
        xs[1] = (xs[1] + 128.0) / 256.0;
        xs[2] = (xs[2] + 128.0) / 256.0;
        
        xs = predict(xs, observer);
        // The network outputs go into the Lab as they are; the input scaling above is not undone
        // here.
        return new Lab(xs, lab.getIlluminant(), observer);
    }

    @Override
    public double[] forwardRaw(double[] xs) {
        return forward(this, xs);
    }
}
