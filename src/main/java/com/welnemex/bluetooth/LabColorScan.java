/*
 * Holds one color reading together with the batch, model and serial of the module that took it,
 * plus the math that turns raw channels into Lab results. adaptMatrix takes the white point from
 * metadata row 18 and applies a quadratic cross-channel correction to the metadata rows.
 * adaptChannels applies the same correction to a single reading and maps it through a conversion
 * matrix, which convertMatrix and chainMatrices fit by least squares. The accessors and toMap
 * dereference the adjusted Lab fields, so those must be set before they are called.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.XYZ;
import com.welnemex.util.MatrixUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class LabColorScan implements ColorScan {
    protected final String batch;
    /**
     * Starts empty; getBatchedLabColors filters it and toMap lists each entry under its own
     * illuminant.
     */
    protected final LinkedList<BatchedLabColor> batchedLabs;
    /**
     * Ten-degree result, returned when the ten-degree observer is requested and also read by
     * toMap.
     */
    protected LabColor adjustedLab10;
    protected LabColor adjustedLab;

    private final double[] rawColor;

    /**
     * Starts as zeros and is replaced by adaptMatrix; adaptChannels divides by it, so before
     * adaptMatrix runs its ratios come out infinite or NaN.
     */
    protected double[] whitePoint = new double[3];
    protected final String model;
    protected final String serial;

    LabColorScan(double[] rawColor, ChromaModuleInfo chromaModuleInfo) {
        this.rawColor = rawColor;
        this.batch = chromaModuleInfo.getBatch();
        this.model = chromaModuleInfo.getModel();
        this.serial = chromaModuleInfo.getSerial();
        this.batchedLabs = new LinkedList<>();
    }

    private static boolean matchesIlluminantObserver(Illuminants illuminant, Observer observer, BatchedLabColor batchedLabColor) {
        // Objects.equals keeps the match tolerant of null on both illuminant and observer.
        return Objects.equals(batchedLabColor.getIlluminant(), illuminant) && Objects.equals(batchedLabColor.getObserverAngle(), observer);
    }

    protected int getIlluminantIndex() {
        return 0;
    }

    /**
     * Default white of zeros; convertToXyz divides by its transformed values, so a usable result
     * needs nonzero values here.
     */
    protected double[] getReferenceWhite() {
        return new double[]{
                0,
                0,
                0
        };
    }

    public String getBatch() {
        return batch;
    }

    @Override
    public int toColor() {
        return adjustedLab.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLab.toHex();
    }

    protected int getRowCount() {
        // With zero rows, adaptMatrix returns an empty array.
        return 0;
    }

    double[][] toCustomIlluminant(double[][] corrected2D) {
        double[] referenceWhite = this.getReferenceWhite();
        // The illuminant index and reference white come from the overridable getters, so the
        // conversion follows whatever those return.
        return XYZ.d50XYZ2CustomIlluminant(corrected2D, this.getIlluminantIndex(), referenceWhite);
    }

    double[][] convertMatrix(double[][] current, double[][] custom) {
        // Samples arrive as rows, and transposing both gives channels as rows and samples as
        // columns, the shape chainMatrices expects.
        double[][] currentT = MatrixUtil.transpose(current);
        double[][] customXyz = this.toCustomIlluminant(custom);
        double[][] customT = MatrixUtil.transpose(customXyz);
        return chainMatrices(customT, currentT);
    }

    protected double[] adaptChannels(double[] input, double[][] conversionMatrix) {
        // ADJUST CHANNELS TO BASE LAB
        double[] whitePointRatios = new double[]{
                input[0] * 100.0 / whitePoint[0],
                input[1] * 100.0 / whitePoint[1],
                input[2] * 100.0 / whitePoint[2]
        };

        // Applies x - 0.0015x² + 0.0007xy, keeps y and applies z - 0.0016z² + 0.0012xy; from 100,
        // 100, 100 this gives 92, 100, 96 before the conversion matrix.
        double[] xyz = {
                whitePointRatios[0] - whitePointRatios[0] * 0.0015 * whitePointRatios[0] - whitePointRatios[0] * -0.0007 * whitePointRatios[1],
                whitePointRatios[1],
                whitePointRatios[2] - whitePointRatios[2] * 0.0016 * whitePointRatios[2] - whitePointRatios[1] * -0.0012 * whitePointRatios[0]
        };

        return MatrixUtil.multiplyMatrixVector(conversionMatrix, xyz);
    }

    // Bradford transformation from the reference white to the selected white point
    protected double[] convertToXyz(double L, double a, double b, boolean d65To2) {
        double[] to;
        if(d65To2) {
            to = new double[]{0.95047, 1.00, 1.08883}; // d65 2 deg
        } else {
            to = new double[]{0.96422, 1.00, 0.82521}; // d50 2 deg
        }
        double[] from = getReferenceWhite();

        // chromatic adaptation matrices:
        double[][] m_adapt = {
                {0.8951, 0.2664, -0.1614},
                {-0.7502, 1.7135, 0.0367},
                {0.0389, -0.0685, 1.0296}
        };

        double[][] m_adapt_inv = {
                {0.9869929, -0.1470543, 0.1599627},
                {0.4323053, 0.5183603, 0.0492912},
                {-0.0085287, 0.0400428, 0.9684867}
        };

        // Both whites move into the m_adapt space, the diagonal holds their per-channel ratios,
        // and m_adapt_inv · diag · m_adapt maps the source white onto the target; when both whites
        // match, the diagonal is the identity and the input comes back nearly unchanged.
        double[] lms1 = MatrixUtil.multiplyMatrixVector(m_adapt, from);
        double[] lms2 = MatrixUtil.multiplyMatrixVector(m_adapt, to);

        double[][] lms_diag = {
                {lms2[0] / lms1[0], 0, 0},
                {0, lms2[1] / lms1[1], 0},
                {0, 0, lms2[2] / lms1[2]}
        };

        double[][] diff_transform = MatrixUtil.multiply(MatrixUtil.multiply(m_adapt_inv, lms_diag), m_adapt);
        return MatrixUtil.multiplyMatrixVector(diff_transform, new double[]{L, a, b});
    }

    static double[][] chainMatrices(double[][] custom, double[][] input) {
        // Computes custom · inputᵀ · (input · inputᵀ)⁻¹, the least-squares M for M · input ≈
        // custom; with 3-row inputs the inverted product is 3 by 3 whatever the sample count.
        double[][] matrix_3 = MatrixUtil.transpose(input);
        double[][] matrix_1 = MatrixUtil.multiply(custom, matrix_3);
        double[][] matrix_2 = MatrixUtil.multiply(input, matrix_3);
        // Inversion overwrites only the product built here, not either argument.
        MatrixUtil.invertInPlace(matrix_2);

        return MatrixUtil.multiply(matrix_1, matrix_2);
    }

    protected double[][] adaptMatrix(double[][] metadata, double[][] conversionMatrix) {
        // Both arrays are sized by getRowCount, so metadata needs at least that many rows plus a
        // row 18, which also replaces the shared whitePoint that later adaptChannels calls use.
        double[][] product1 = new double[getRowCount()][3];
        double[][] product2 = new double[getRowCount()][3];

        // COMPUTE / ADJUST CHANNELS TO BASE LAB
        whitePoint = new double[]{
                metadata[18][0],
                metadata[18][1],
                metadata[18][2],
        };

        for (int i = 0; i < getRowCount(); i++) {
            product1[i][0] = metadata[i][0] * 100.0 / whitePoint[0];
            product1[i][1] = metadata[i][1] * 100.0 / whitePoint[1];
            product1[i][2] = metadata[i][2] * 100.0 / whitePoint[2];
        }

        // Same quadratic correction as adaptChannels, applied row by row.
        for (int i = 0; i < getRowCount(); i++) {
            product2[i][0] = product1[i][0] - product1[i][0] * 0.0015 * product1[i][0] - product1[i][0] * -0.0007 * product1[i][1];
            product2[i][1] = product1[i][1];
            product2[i][2] = product1[i][2] - product1[i][2] * 0.0016 * product1[i][2] - product1[i][1] * -0.0012 * product1[i][0];
        }

        return product2;
    }

    @Override
    public Map<String, Object> toMap() {
        // raw_color holds the rawColor array itself, and adjustedLab and adjustedLab10 must be set
        // or toMap throws.
        Map<String, Object> map = new HashMap<>();
        map.put("model", model);
        map.put("batch", batch);
        map.put("serial", serial);
        map.put("raw_color", rawColor);
        map.put("adjusted_lab_10_degree", adjustedLab10.toMap());
        map.put("adjusted_lab", adjustedLab.toMap());
        List<Map<String, Object>> batchedMap = new ArrayList<>();

        for(BatchedLabColor bc : batchedLabs) {
            Map<String, Object> batchMap = new HashMap<>();
            batchMap.put("batch", bc.getBatch());
            // Each batched entry is converted under its own illuminant.
            batchMap.put("lab", bc.toLab(bc.getIlluminant()).toMap());
            batchedMap.add(batchMap);
        }

        map.put("batched_labs", batchedMap);
        return map;
    }

    @Override
    public double[] getRawColor() {
        return rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // This scan type carries no spectral curve.
        return null;
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLab;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminants, Observer observer) {
        // Any observer other than TEN_DEGREE uses the default adjustedLab.
        switch (observer) {
            case TEN_DEGREE:
                return adjustedLab10.toLab(illuminants);
            default:
                return adjustedLab.toLab(illuminants);
        }
    }

    @Override
    public List getBatchedLabColors(Illuminants illuminant, Observer observer) {
        // Ten-degree requests get an empty list, and other observers get a new list of the entries
        // matching both illuminant and observer.
        if (observer == Observer.TEN_DEGREE) {
            return new ArrayList<BatchedLabColor>();
        }
        return StreamSupport.stream(batchedLabs)
                .filter(bc -> matchesIlluminantObserver(illuminant, observer, bc))
                .collect(Collectors.toList());
    }

    @Override
    public String getModel() {
        return model;
    }
}
