/*
 * Turns a raw three-channel sense reading into Lab colors, with one nested LabColorScan subclass
 * per calibration layout; the outer class only groups them and cannot be instantiated. Each
 * constructor parses the reference XYZ matrix and a sense matrix from the ChromaModuleInfo and
 * derives an adaption matrix from them. It applies that matrix to the reading with adaptChannels,
 * converts the result to XYZ and then to an uncorrected Lab, and corrects that Lab with the
 * module's adjustment method or batch networks, converting each correction to D50. The subclasses
 * differ in row count, illuminant index, reference white and matrix steps, and each appends the
 * uncorrected Lab under its batch field.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.RealmManager;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;
import com.welnemex.util.MatrixUtil;

import io.realm.Realm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
abstract class ColorModel {

    private ColorModel() {
    }

    /**
     * Provides the color information
     */
    public static class BatchModel extends LabColorScan {

        /**
         * Number of rows in the reference XYZ matrix, returned as both the row count and the
         * illuminant index. It must be assigned before parseSenseMatrix(getRowCount()) runs in the
         * constructor.
         */
        private final int sampleCount;

        public BatchModel(double[] sense, Observer observer, ChromaModuleInfo info) {
            super(sense, info);

            double[][] matrix = info.parseCalColorMatrix();
            this.sampleCount = matrix.length;
            // The sense matrix is read with as many rows as the reference matrix has, so the two
            // matrices passed to convertMatrix match in length.
            double[][] senseMatrix = info.parseSenseMatrix(this.getRowCount());
            double[][] adaptionMatrix = this.convertMatrix(senseMatrix, matrix);

            sense = this.adaptChannels(sense, adaptionMatrix);

            double[] uncorrectedXyz = super.convertToXyz(sense[0], sense[1], sense[2], true);
            Lab uncorrectedLab = new XYZ(uncorrectedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            this.loadBatchColors(info, uncorrectedLab, observer);

            // Appended after loadBatchColors, so the uncorrected color follows the batch-corrected
            // ones in batchedLabs.
            batchedLabs.add(new JsonBatchedLabColor(batch, uncorrectedLab.toLab(Illuminants.D50)));
        }

        /**
         * Loads all Lab colors corrected for all batches
         *
         * @param uncorrectedLab The (inexact) Lab color by the device
         * @param observer       The observer to calculate Lab colors for
         */
        @SuppressWarnings("ConstantConditions")
        private void loadBatchColors(ChromaModuleInfo info, Lab uncorrectedLab, Observer observer) {
            Gson gson = new Gson();
            JsonObject jsonObject;
            String[] priorities;

            try (Realm r = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
                AlignmentUnification alignment = r.where(AlignmentUnification.class)
                        .equalTo("batchKey", info.getBatch())
                        .findFirst();
                jsonObject = alignment.getJson();
                priorities = alignment.getPriorities();
            }

            List<BatchedLabColor> unifiedBatches = new LinkedList<>();
            Lab expandedPatchLab = null;

            // Correct the Lab color for all batches
            if (jsonObject.has("uANN")) {
                // uANN maps each source batch to an object whose keys are target batch numbers and
                // whose values are networks; only the entry for this model's batch is read. Each
                // key becomes a BatchedLabColor labelled with its decimal string, so key 95 gives
                // "95".
                TypeToken<HashMap<Integer, ColorNetwork>> token =
                        new TypeToken<HashMap<Integer, ColorNetwork>>() {
                        };

                // Only have TWO_DEGREE unification networks
                HashMap<Integer, ColorNetwork> uANN = gson.fromJson(jsonObject.getAsJsonObject("uANN")
                        .get(this.batch), token.getType());

                for (Map.Entry<Integer, ColorNetwork> entry : uANN.entrySet()) {
                    Lab correctedLab = entry.getValue().correctLab(uncorrectedLab, Observer.TWO_DEGREE);
                    unifiedBatches.add(new JsonBatchedLabColor(entry.getKey().toString(), correctedLab.toLab(Illuminants.D50)));

                    // The Integer key is unboxed for this comparison. The Lab is kept before its
                    // D50 conversion, for the expanded network further down.
                    if (entry.getKey() == 95) {
                        expandedPatchLab = correctedLab;
                    }
                }
            }

            // Sort batches based on batch priority
            for (String knownBatch : priorities) {
                for (BatchedLabColor batch : unifiedBatches) {
                    if (knownBatch.equals(batch.getBatch())) {
                        this.batchedLabs.addLast(batch);
                    }
                }
            }

            // Some batches are missing from the priority list: append the unified colors not sorted yet
            if (batchedLabs.size() != unifiedBatches.size()) {
                // Each unified color is compared against every entry already in batchedLabs and
                // appended only when no label matches, so leftovers keep their unified order.
                for (BatchedLabColor batch : unifiedBatches) {
                    boolean sorted = false;
                    for (BatchedLabColor sortedColor : batchedLabs) {
                        sorted |= sortedColor.getBatch().equals(batch.getBatch());
                    }

                    if (!sorted) this.batchedLabs.addLast(batch);
                }
            }

            // Without an aANN object, this method does not assign adjustedLab or adjustedLab10.
            if (jsonObject.has("aANN")) {
                // Get the expanded color set network
                ColorNetwork aANN = gson.fromJson(jsonObject.getAsJsonObject("aANN")
                        .get("95"), ColorNetwork.class);
                Lab correctedLab;
                Lab correctedLab10;

                if (expandedPatchLab == null) {
                    // No 95-patch color: correct with the module's own adjustment method
                    ColorCorrector network = info.getAdjustmentMethod();
                    correctedLab = network.correctLab(uncorrectedLab, observer);
                    correctedLab10 = network.correctLab(uncorrectedLab, Observer.TEN_DEGREE);
                } else {
                    // Correct the 95-patch color with the expanded color set network
                    correctedLab = aANN.correctLab(expandedPatchLab, observer);
                    correctedLab10 = aANN.correctLab(expandedPatchLab, Observer.TEN_DEGREE);
                }

                // adjustedLab uses the caller's observer and adjustedLab10 the ten-degree
                // observer; both are converted to D50 before they are stored.
                this.adjustedLab = correctedLab.toLab(Illuminants.D50);
                this.adjustedLab10 = correctedLab10.toLab(Illuminants.D50);
            }
        }

        @Override
        protected double[] adaptChannels(double[] sense, double[][] adaptionMatrix) {
            // The adaption matrix is applied to the reading by plain matrix-vector multiplication.
            return MatrixUtil.multiplyMatrixVector(adaptionMatrix, sense);
        }

        @Override
        protected double[] getReferenceWhite() {
            return new double[]{0.974, 1.0, 1.082};
        }

        @Override
        protected int getRowCount() {
            return this.sampleCount;
        }

        /**
         * The illuminant index equals the row count here, unlike in Patch51Model, where it is
         * smaller.
         */
        @Override
        protected int getIlluminantIndex() {
            return this.sampleCount;
        }
    }

    public static class ExtendedPatchModel extends LabColorScan {

        /**
         * Keeps only the first 24 rows and three columns of the converted reference matrix and
         * reads 24 sense rows. It builds the adaption with adaptMatrix and chains the transposes
         * of both matrices into the matrix applied to the reading. Unlike StandardPatchModel, it
         * corrects adjustedLab for the caller's observer and picks its reference white by batch.
         */
        public ExtendedPatchModel(double[] sense, Observer observer, ChromaModuleInfo info) {
            super(sense, info);

            double[][] xyz = toCustomIlluminant(info.parseCalColorMatrix());
            xyz = MatrixUtil.submatrix(xyz, getRowCount(), 3);

            double[][] senseMatrix = info.parseSenseMatrix(24);

            double[][] adaptionMatrix = adaptMatrix(senseMatrix, xyz);
            double[][] matrix = this.chainMatrices(MatrixUtil.transpose(xyz),
                    MatrixUtil.transpose(adaptionMatrix));
            sense = this.adaptChannels(sense, matrix);

            double[] uncorrectedXyz = super.convertToXyz(sense[0], sense[1], sense[2], true);
            Lab uncorrectedLab = new XYZ(uncorrectedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            ColorCorrector correctionMethod = info.getAdjustmentMethod();
            this.adjustedLab = correctionMethod.correctLab(uncorrectedLab, observer).toLab(Illuminants.D50);
            this.adjustedLab10 = correctionMethod.correctLab(uncorrectedLab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabs.add(new JsonBatchedLabColor(batch, uncorrectedLab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getReferenceWhite() {
            // Batches "20" and "21" share one white; any other batch, including an unrecognized
            // one, gets the other.
            if (this.batch.equals("21") || this.batch.equals("20")) {
                return new double[]{0.98, 1.0, 0.93};
            } else {
                return new double[]{0.98, 1.0, 0.88};
            }
        }

        @Override
        protected int getRowCount() {
            return 24;
        }

        @Override
        protected int getIlluminantIndex() {
            return 24;
        }
    }

    // Follows the same matrix path as ExtendedPatchModel, but adjustedLab is always corrected for
    // the two-degree observer and the reference white is fixed.
    public static final class StandardPatchModel extends LabColorScan {

        public StandardPatchModel(double[] sense, ChromaModuleInfo info) {
            super(sense, info);

            double[][] xyz = toCustomIlluminant(info.parseCalColorMatrix());
            xyz = MatrixUtil.submatrix(xyz, getRowCount(), 3);

            double[][] senseMatrix = info.parseSenseMatrix(24);
            double[][] adaptionMatrix = adaptMatrix(senseMatrix, xyz);
            double[][] matrix = this.chainMatrices(MatrixUtil.transpose(xyz),
                    MatrixUtil.transpose(adaptionMatrix));
            sense = this.adaptChannels(sense, matrix);

            double[] uncorrectedXyz = super.convertToXyz(sense[0], sense[1], sense[2], true);
            Lab uncorrectedLab = new XYZ(uncorrectedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            ColorCorrector correctionMethod = info.getAdjustmentMethod();
            this.adjustedLab = correctionMethod.correctLab(uncorrectedLab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            this.adjustedLab10 = correctionMethod.correctLab(uncorrectedLab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabs.add(new JsonBatchedLabColor(batch, uncorrectedLab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getReferenceWhite() {
            return new double[]{0.98, 1.0, 0.93};
        }

        @Override
        protected int getRowCount() {
            return 24;
        }

        @Override
        protected int getIlluminantIndex() {
            return 24;
        }
    }

    // Uses the full reference matrix and 96 sense rows with convertMatrix, as BatchModel does, but
    // with a fixed row count instead of one taken from the reference data. Its constructor is
    // protected, unlike those of the other models.
    public static final class Patch96Model extends LabColorScan {

        protected Patch96Model(double[] sense, ChromaModuleInfo info) {
            super(sense, info);

            double[][] xyz = info.parseCalColorMatrix();
            double[][] senseMatrix = info.parseSenseMatrix(this.getRowCount());
            double[][] adaptionMatrix = this.convertMatrix(senseMatrix, xyz);

            sense = this.adaptChannels(sense, adaptionMatrix);

            double[] uncorrectedXyz = super.convertToXyz(sense[0], sense[1], sense[2], true);
            Lab uncorrectedLab = new XYZ(uncorrectedXyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            ColorCorrector correctionMethod = info.getAdjustmentMethod();
            this.adjustedLab = correctionMethod.correctLab(uncorrectedLab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            this.adjustedLab10 = correctionMethod.correctLab(uncorrectedLab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabs.add(new JsonBatchedLabColor(batch, uncorrectedLab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] adaptChannels(double[] sense, double[][] adaptionMatrix) {
            return MatrixUtil.multiplyMatrixVector(adaptionMatrix, sense);
        }

        @Override
        protected double[] getReferenceWhite() {
            return new double[]{0.96, 1.0, 0.92};
        }

        @Override
        protected int getRowCount() {
            return 96;
        }

        @Override
        protected int getIlluminantIndex() {
            return 96;
        }
    }

    // Reads 51 sense rows and runs adaptMatrix on the full matrices, then keeps only the first
    // getIlluminantIndex rows, 24, of both the reference and the adaption matrix before chaining
    // them. It is the only model that passes false to convertToXyz and builds its uncorrected XYZ
    // under D50 instead of D65.
    public static final class Patch51Model extends LabColorScan {

        public Patch51Model(double[] sense, ChromaModuleInfo info) {
            super(sense, info);

            double[][] xyz = info.parseCalColorMatrix();
            xyz = toCustomIlluminant(xyz);
            double[][] senseMatrix = info.parseSenseMatrix(this.getRowCount());
            double[][] adaptionMatrix = this.adaptMatrix(senseMatrix, xyz);
            // Each submatrix keeps all columns of its source and drops every row from index 24 on.
            double[][] matrix = this.chainMatrices(MatrixUtil.transpose(MatrixUtil.submatrix(xyz,
                    this.getIlluminantIndex(), xyz[0].length)),
                    MatrixUtil.transpose(MatrixUtil.submatrix(adaptionMatrix,
                            this.getIlluminantIndex(), adaptionMatrix[0].length)));
            sense = this.adaptChannels(sense, matrix);

            double[] uncorrectedXyz = super.convertToXyz(sense[0], sense[1], sense[2], false);
            Lab uncorrectedLab = new XYZ(uncorrectedXyz, Illuminants.D50, Observer.TWO_DEGREE).toLab();

            ColorCorrector correctionMethod = info.getAdjustmentMethod();
            this.adjustedLab = correctionMethod.correctLab(uncorrectedLab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            this.adjustedLab10 = correctionMethod.correctLab(uncorrectedLab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabs.add(new JsonBatchedLabColor(batch, uncorrectedLab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] getReferenceWhite() {
            return new double[]{0.988754, 1.0, 0.7768643664821};
        }

        @Override
        protected int getRowCount() {
            return 51;
        }

        /**
         * This is smaller than the row count: all 51 rows feed adaptMatrix, while only the first
         * 24 feed the chained matrix.
         */
        @Override
        protected int getIlluminantIndex() {
            return 24;
        }
    }
}
