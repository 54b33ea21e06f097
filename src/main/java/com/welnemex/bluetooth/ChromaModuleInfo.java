/*
 * Persists the calibration data of one color module as a Realm record, built from a device
 * protobuf message. The constructor picks the highest-priority calibration and the
 * highest-priority textured adjustment method. It stores both as serialized protobuf bytes and
 * derives two three-channel sense lists from the calibration's data JSON. Later reads go back
 * through those stored bytes: getAdjustmentMethod rebuilds a color corrector, and
 * parseCalColorMatrix and parseSenseMatrix rebuild matrices with the two nested Gson
 * deserializers. migrateLegacyRecord rewrites old records that hold negative sense values inside a
 * Realm write transaction.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.RealmManager;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Stored under the Realm class name given in the annotation rather than the Java class name, so
 * renaming the Java class does not rename the stored schema.
 */
@RealmClass(name = "__ChromaModuleInfo")
public class ChromaModuleInfo extends RealmObject implements io.realm.f {

    /**
     * The serial number is the primary key, so insertOrUpdate in updateRealm replaces a stored
     * record with the same serial instead of adding a second one.
     */
    @PrimaryKey
    String serialNumber;
    String model;
    String batch;
    /**
     * Milliseconds since the epoch of the last sense reload; migrateLegacyRecord compares it
     * against a fixed cutoff, and getLastUpdated exposes it.
     */
    long timestamp;

    /**
     * Red, green and blue sense values of the last calibration step; all zeros for models 1.0 to
     * 1.3.
     */
    private RealmList<Double> lastSense;
    /**
     * Red, green and blue sense values of the second-to-last calibration step; all zeros only for
     * model 1.0.
     */
    private RealmList<Double> prevSense;

    /**
     * Serialized ChromaCalibration protobuf; the matrix parsers and the sense reload all parse it
     * again on each call rather than keeping parsed copies.
     */
    private byte[] calibrationBytes;
    /**
     * Serialized AdjustmentMethod protobuf of the method chosen in the constructor, read back by
     * getAdjustmentMethod.
     */
    byte[] adjustmentMethodBytes;
    /**
     * Raw bytes set through setInfoJson; no method in this class parses them.
     */
    byte[] colorBytes;

    /**
     * Realm needs a no-argument constructor to build managed instances; the proxy check lets a
     * generated proxy subclass attach its Realm context.
     */
    public ChromaModuleInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Constructs a {@link ChromaModuleInfo} object from a {@link InternalChromaDeviceMessage.ChromaDevice}
     *
     * @param device The device to get data for
     * @throws DeviceBatchException Thrown if the device has no batch entries or no adjustment
     *                              method to choose, which would make an incomplete module
     */
    @SuppressWarnings("RedundantThrows")
    ChromaModuleInfo(InternalChromaDeviceMessage.ChromaDevice device)
            throws DeviceBatchException, CalibrationException {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The model must be set before loadSenseValues runs at the end of the constructor, because
        // that method switches on getModel().
        this.realmSet$model(device.getChromaModel());
        this.realmSet$serialNumber(device.getSerial());

        // Sorting works on this copy, so the message's own calibration list is left in its
        // original order.
        LinkedList<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> calibrations =
                new LinkedList<>(device.getCalibrationsList());
        InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration selectedCal = null;

        // Get the last calibration entry
        if (device.getCalibrationsCount() > 1) {
            // An ascending sort by priority puts the highest priority last. List.sort is stable,
            // so among equal priorities the entry latest in the message wins; for example,
            // priorities 3, 7, 7 select the second 7.
            calibrations.sort((o1, o2) -> Integer.compare(o1.getPriority(), o2.getPriority()));
            selectedCal = calibrations.getLast();
        } else if (calibrations.size() == 1) {
            selectedCal = calibrations.getLast();
        }

        // Reached only when the message holds no calibrations at all.
        if (selectedCal == null) {
            throw new CalibrationException(device.getSerial());
        }

        // A missing batch or a batch number below 1 rejects the module before any field other than
        // model and serial has been set.
        if (selectedCal.getBatch() == null || selectedCal.getBatch().getBatchNumber() < 1) {
            throw new DeviceBatchException(device.getSerial());
        }

        // Get the adjustment method with the highest priority
        InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod selectedMethod = null;
        // Because of the strict greater-than below, a tie keeps the first method in list order;
        // for example, textured methods with priorities 2, 5, 5 select the first 5.
        int priority = 0;

        for (InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod method :
                selectedCal.getBatch().getAdjustmentMethodsList()) {

            // Methods whose physical texture type is null or empty are skipped, whatever their
            // priority.
            if (method.getPhysicalTextureType() != null && method.getPhysicalTextureType().length() > 0) {
                if (method.getPriority() > priority) {
                    priority = method.getPriority();
                    selectedMethod = method;
                }
            }
        }

        // A batch with no textured method of priority above 0 cannot correct a reading.
        if (selectedMethod == null) {
            throw new DeviceBatchException(device.getSerial());
        }

        // Only the chosen method and calibration are kept, as protobuf bytes. The batch number is
        // stored as its decimal string, so 12 becomes "12".
        this.realmSet$adjustmentMethodBytes(selectedMethod.toByteArray());
        this.realmSet$batch(String.valueOf(selectedCal.getBatch().getBatchNumber()));

        // The data JSON is parsed as an array of step objects; loadSenseValues reads their
        // redSense, greenSense and blueSense members.
        JsonArray arr = new Gson().fromJson(selectedCal.getDataJson(), JsonArray.class);
        this.realmSet$calibrationBytes(selectedCal.toByteArray());
        this.loadSenseValues(arr);
    }

    /**
     * Fills prevSense and lastSense from the tail of the step array according to the model. Model
     * 1.0 gets zeros in both lists and never touches the array. Models 1.1 to 1.3 take prevSense
     * from the second-to-last step and zero lastSense. Every other model takes prevSense from the
     * second-to-last step and lastSense from the last step, so with five steps indices 3 and 4 are
     * read. Values pass through getAsLong before widening to double.
     */
    private void loadSenseValues(JsonArray sensorData) {
        switch (getModel()) {
            case "1.0":
                this.realmSet$lastSense(new RealmList<>(0D, 0D, 0D));
                this.realmSet$prevSense(new RealmList<>(0D, 0D, 0D));
                break;

            case "1.1":
            case "1.2":
            case "1.3":
                JsonObject lastStep = sensorData.get(sensorData.size() - 2).getAsJsonObject();
                this.realmSet$prevSense(new RealmList<>(
                        (double) lastStep.get("redSense").getAsLong(),
                        (double) lastStep.get("greenSense").getAsLong(),
                        (double) lastStep.get("blueSense").getAsLong()));

                this.realmSet$lastSense(new RealmList<>(0D, 0D, 0D));
                break;

            // The listed models and any unrecognized model share this branch, which needs at least
            // two steps.
            case "2.0":
            case "2.1":
            case "3.0":
            case "3.01.00":
            case "4.0":
            default:
                JsonObject lastPrevStep = sensorData.get(sensorData.size() - 2).getAsJsonObject();
                this.realmSet$prevSense(new RealmList<>(
                        (double) lastPrevStep.get("redSense").getAsLong(),
                        (double) lastPrevStep.get("greenSense").getAsLong(),
                        (double) lastPrevStep.get("blueSense").getAsLong()));

                JsonObject lastSenseStep = sensorData.get(sensorData.size() - 1).getAsJsonObject();
                this.realmSet$lastSense(new RealmList<>(
                        (double) lastSenseStep.get("redSense").getAsLong(),
                        (double) lastSenseStep.get("greenSense").getAsLong(),
                        (double) lastSenseStep.get("blueSense").getAsLong()));
                break;
        }
    }

    /**
     * Rebuilds both sense lists from the stored calibration bytes, stamps the current time and
     * writes the record. It must run inside a Realm write transaction, as migrateLegacyRecord
     * arranges. If the bytes fail to parse, no field is changed and nothing is written.
     */
    private void updateRealm(Realm r) {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration =
                    InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(this.realmGet$calibrationBytes());
            JsonArray sensorData = new Gson().fromJson(calibration.getDataJson(), JsonArray.class);
            loadSenseValues(sensorData);

            // Update last timestamp so that this method won't continuously be run
            this.realmSet$timestamp(System.currentTimeMillis());

            r.insertOrUpdate(this);
        } catch (InvalidProtocolBufferException ignored) {
            // Ignored
        }
    }

    /**
     * Returns true if any value in either sense list is below zero, checking the previous list
     * first; both lists must be non-null.
     */
    @SuppressWarnings("unchecked")
    private boolean hasNegativeSense() {
        for (double sense : (RealmList<Double>) realmGet$prevSense()) {
            if (sense < 0) {
                return true;
            }
        }
        for (double sense : (RealmList<Double>) realmGet$lastSense()) {
            if (sense < 0) {
                return true;
            }
        }

        return false;
    }

    // Field accessors of the Realm proxy interface

    @Override
    public String realmGet$batch() {
        return batch;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$lastSense(RealmList lastSense) {
        this.lastSense = lastSense;
    }

    @Override
    public void realmSet$model(String model) {
        this.model = model;
    }

    @Override
    public void realmSet$calibrationBytes(byte[] calibrationBytes) {
        this.calibrationBytes = calibrationBytes;
    }

    @Override
    public String realmGet$model() {
        return model;
    }

    @Override
    public void realmSet$prevSense(RealmList prevSense) {
        this.prevSense = prevSense;
    }

    @Override
    public void realmSet$batch(String batch) {
        this.batch = batch;
    }

    @Override
    public void realmSet$colorBytes(byte[] colorBytes) {
        this.colorBytes = colorBytes;
    }

    @Override
    public void realmSet$serialNumber(String serial) {
        this.serialNumber = serial;
    }

    @Override
    public void realmSet$adjustmentMethodBytes(byte[] adjustmentMethodBytes) {
        this.adjustmentMethodBytes = adjustmentMethodBytes;
    }

    @Override
    public byte[] realmGet$colorBytes() {
        return colorBytes;
    }

    @Override
    public byte[] realmGet$calibrationBytes() {
        return calibrationBytes;
    }

    @Override
    public byte[] realmGet$adjustmentMethodBytes() {
        return adjustmentMethodBytes;
    }

    @Override
    public RealmList realmGet$lastSense() {
        return lastSense;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public RealmList realmGet$prevSense() {
        return prevSense;
    }

    @Override
    public String realmGet$serialNumber() {
        return serialNumber;
    }

    /**
     * Reloads the sense values of records saved before 6 November 2019 that hold negative
     * sense values.
     */
    void migrateLegacyRecord() {
        // The timestamp test comes first and short-circuits, so records newer than the cutoff
        // never have their sense lists scanned. The Date constructor counts years from 1900 and
        // months from zero.
        if (this.realmGet$timestamp() < new Date(2019 - 1900, 10, 6).getTime() && this.hasNegativeSense()) {
            // Try-with-resources closes the Realm instance after executeTransaction has committed,
            // or rolled back if updateRealm throws.
            try (Realm r = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
                r.executeTransaction(realm -> updateRealm(realm));
            }
        }
    }

    public String getBatch() {
        return realmGet$batch();
    }

    public RealmList<Double> getLastSenseList() {
        return realmGet$lastSense();
    }

    public RealmList<Double> getPrevSenseList() {
        return realmGet$prevSense();
    }

    public String getModel() {
        return realmGet$model();
    }

    public String getSerial() {
        return realmGet$serialNumber();
    }

    void setSerialNumber(String serial) {
        realmSet$serialNumber(serial);
    }

    byte[] getCalibrationBytes() {
        return realmGet$calibrationBytes();
    }

    void setCalibrationBytes(byte[] calibrationBytes) {
        realmSet$calibrationBytes(calibrationBytes);
    }

    /**
     * The info.json of a Spectro or Pro record.
     */
    byte[] getColorBytes() {
        return realmGet$colorBytes();
    }

    void setInfoJson(byte[] infoJson) {
        // Writes the same field that getColorBytes returns.
        realmSet$colorBytes(infoJson);
    }

    long getLastUpdated() {
        return realmGet$timestamp();
    }

    void setLastUpdated(long lastUpdated) {
        realmSet$timestamp(lastUpdated);
    }

    void setBatch(String batch) {
        realmSet$batch(batch);
    }

    void setModel(String model) {
        realmSet$model(model);
    }

    /**
     * Rebuilds the corrector of the stored adjustment method. If the method's data JSON is an
     * object, it is read as a ColorNetwork; otherwise it is read as an array of calibration points
     * wrapped in a NearestNeighborCorrection. The data string is parsed twice, once to test its
     * shape and once into the target type. Returns null when the stored bytes are not a valid
     * AdjustmentMethod.
     */
    ColorCorrector getAdjustmentMethod() {
        try {
            InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod method =
                    InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.parseFrom(this.realmGet$adjustmentMethodBytes());
            Gson gson = new Gson();
            ColorCorrector network = gson.fromJson(method.getAdjustmentMethodData(), JsonElement.class).isJsonObject()
                    ? gson.fromJson(method.getAdjustmentMethodData(), ColorNetwork.class) : null;

            // Use the network if the data holds one, else read a list of calibration points
            if (network != null) {
                return network;
            }

            NearestNeighborCorrection.CalibrationPoint[] points =
                    gson.fromJson(method.getAdjustmentMethodData(), NearestNeighborCorrection.CalibrationPoint[].class);
            List<NearestNeighborCorrection.CalibrationPoint> pointList = new ArrayList<>();
            // The points are copied into a growable list because Gson returns a fixed-size array.
            Collections.addAll(pointList, points);

            return new NearestNeighborCorrection(pointList);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the calibration's reference data JSON through XyzMatrixDeserializer, giving one row
     * per entry of its xyz_d50 array. Returns null if the stored calibration bytes fail to parse.
     */
    double[][] parseCalColorMatrix() {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration =
                    InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(this.realmGet$calibrationBytes());
            return new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new XyzMatrixDeserializer())
                    .create()
                    .fromJson(calibration.getCalColorSetReferenceDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException ex) {
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * Returns exactly medianRange rows of red, green and blue values from the start of the
     * calibration data array, or null if the stored bytes fail to parse.
     */
    double[][] parseSenseMatrix(int medianRange) {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration =
                    InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(this.realmGet$calibrationBytes());
            return new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new SenseMatrixDeserializer(medianRange))
                    .create()
                    .fromJson(calibration.getDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException ex) {
            ex.printStackTrace();

            return null;
        }
    }

    @Override
    public String toString() {
        // Uses the default locale, but all three arguments are strings, so the locale does not
        // change the output.
        return String.format(Locale.getDefault(), "serial=%s batch=%s model=%s", getSerial(),
                getBatch(), getModel());
    }

    /**
     * Reads the first medianRange step objects into a medianRange-by-3 array of red, green and
     * blue. If the array is shorter, the remaining rows stay zero: with medianRange 24, 30 steps
     * keep steps 0 to 23, while 20 steps leave rows 20 to 23 at zero. A medianRange of 0 returns
     * an empty array.
     */
    private static class SenseMatrixDeserializer implements JsonDeserializer<double[][]> {

        private final int medianRange;

        private SenseMatrixDeserializer(int medianRange) {
            this.medianRange = medianRange;
        }

        @Override
        public double[][] deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context)
                throws JsonParseException {
            JsonArray array = json.getAsJsonArray();
            double[][] senses = new double[medianRange][3];

            // Read at most medianRange rows
            int senseIndex = 0;

            for (JsonElement element : array) {
                // The check runs before writing, so the row index never reaches medianRange.
                if (senseIndex == medianRange) {
                    break;
                }

                senses[senseIndex][0] = (double) element.getAsJsonObject().get("redSense").getAsLong();
                senses[senseIndex][1] = (double) element.getAsJsonObject().get("greenSense").getAsLong();
                senses[senseIndex][2] = (double) element.getAsJsonObject().get("blueSense").getAsLong();

                senseIndex++;
            }

            return senses;
        }
    }

    /**
     * Reads the xyz_d50 array of the top-level object into a matrix with one row per entry and
     * three columns. Each row's values fill columns from the left, so a row with fewer than three
     * values leaves zeros at the end.
     */
    private static class XyzMatrixDeserializer implements JsonDeserializer<double[][]> {

        @Override
        public double[][] deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context)
                throws JsonParseException {
            JsonArray array = json.getAsJsonObject().getAsJsonArray("xyz_d50");
            double[][] xyz = new double[array.size()][3];

            for (int i = 0; i < array.size(); i++) {
                JsonArray row = array.get(i).getAsJsonArray();

                for (int j = 0; j < row.size(); j++) {
                    xyz[i][j] = row.get(j).getAsDouble();
                }
            }

            return xyz;
        }
    }
}
