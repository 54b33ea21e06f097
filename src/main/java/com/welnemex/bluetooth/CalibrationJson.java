/*
 * Reads and writes calibration data for a spectro module record. Annotations and verification
 * curves come from a JSON object, while white-point and correction floats live in the record's
 * calibration byte array, read as 32-float blocks at offsets 8 and 136. updateScanCalibration
 * creates or refreshes the leading received bytes, storeSpectroCalibration fills both float
 * blocks, and getStoredSpectrum and parseCorrectionFactor read them back. Both writers persist the
 * record through a Realm insertOrUpdate transaction.
 */
package com.welnemex.bluetooth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectrumMeasurer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.export.ProductExporter;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CalibrationJson {

    /**
     * Builds one calibration spectrum per key in ann_order, keeping that order and pairing each
     * with its ann_structure entry; key "k" yields the file name "k.pb".
     */
    static List<SpectrumMeasurer.CalibrationSpectrum> readAnnotations(JsonObject json) {
        List<SpectrumMeasurer.CalibrationSpectrum> specs = new ArrayList<>();

        JsonArray annotationKeys = json.getAsJsonArray("ann_order");
        JsonObject annStructure = json.getAsJsonObject("ann_structure");

        for (int i = 0; i < annotationKeys.size(); i++) {
            String annKey = annotationKeys.get(i).getAsString();
            String annFile = String.format("%s.pb", annKey);
            specs.add(new SpectrumMeasurer.CalibrationSpectrum(annFile, annStructure.getAsJsonObject(annKey)));
        }

        return specs;
    }

    static void storeSpectroCalibration(ChromaModuleInfo mod, JsonObject json, float[] expectedMetadata) {
        // The array must hold the 8-byte prefix plus four bytes per metadata float; with 32 floats
        // that is 8 + 128 = 136 bytes, and anything shorter stores nothing.
        if(mod.getCalibrationBytes().length < 8 + (expectedMetadata.length*4)) {
            Log.e("Variable-SDK", "cannot store spectro calibration. mismatched array lengths");
            return;
        }

        // A copy of the metadata is passed to the models as the white point, and expectedMetadata
        // itself is what goes into the buffer below.
        float[] whitePoint = new float[expectedMetadata.length];
        System.arraycopy(expectedMetadata, 0, whitePoint, 0, whitePoint.length);

        float[] rawCal = SpectrumMeasurer.runModels(
                Variable.instance().getConfiguration().getApplicationContext(),
                mod.getSerial(),
                readAnnotations(json),
                whitePoint,
                null,
                SpectroDevice.FLAG_WHITE_TILE
        );

        // ByteBuffer writes floats big-endian by default, the same order getStoredSpectrum reads
        // them back in.
        ByteBuffer metadataBuffer = ByteBuffer.allocate(expectedMetadata.length * 4);
        for(int i = 0; i < expectedMetadata.length; i++) {
            metadataBuffer.putFloat(expectedMetadata[i]);
        }

        ByteBuffer calibrationBuffer = ByteBuffer.allocate(rawCal.length * 4);
        // Each correction factor is the expected white-tile value over the model output at the
        // same index; for example expected 0.9 over raw 0.75 stores 1.2.
        float[] expectedCal = getVerificationCurveValues(json, "white_spectrum");
        for(int i = 0; i < expectedCal.length; i++) {
            calibrationBuffer.putFloat(expectedCal[i] / rawCal[i]);
        }

        // Metadata is stored from offset 8, correction factors from offset 136.
        System.arraycopy(metadataBuffer.array(), 0, mod.getCalibrationBytes(), 8, metadataBuffer.capacity());
        // Offset 136 is 8 + 32 * 4, the first byte after a 32-float metadata block, and is where
        // parseCorrectionFactor reads.
        System.arraycopy(calibrationBuffer.array(), 0, mod.getCalibrationBytes(), 136, calibrationBuffer.capacity());

        // The changed byte array is persisted in a transaction, and saveDevice relies on running
        // inside it.
        try(Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            realm.executeTransaction((r) -> saveDevice(mod, r));
        }
    }

    static boolean updateScanCalibration(ChromaModuleInfo mod, SpectroScanCountEvent scan, byte[] calibrationBytes) {
        boolean updated = true;

        // With no stored bytes a fresh array is built, and the result counts as an update only
        // when the scan reports a nonzero last calibrated count.
        if(mod.getCalibrationBytes() == null || mod.getCalibrationBytes().length == 0) {
            // Check to see if we should store this new data
            updated = scan.getLastCalibratedScanCount() != 0;

            // Room for the received bytes plus two blocks of 32 floats
            mod.setCalibrationBytes(new byte[calibrationBytes.length+(32+32)*4]);

            // Fill the bytebuffer
            ByteBuffer buf = ByteBuffer.wrap(mod.getCalibrationBytes());
            // The received bytes come first, then 32 floats of 0.8 and 32 of 1.0; with an 8-byte
            // prefix these defaults sit at offsets 8 and 136, where getStoredSpectrum and
            // parseCorrectionFactor read.
            for(byte b : calibrationBytes) {
                buf.put(b);
            }

            // Default values
            for(int i=0; i<32; i++) {
                buf.putFloat(0.8f);
            }
            for(int i=0; i<32; i++) {
                buf.putFloat(1.0f);
            }
        } else {
            // The stored bytes are parsed with the same event class as the incoming scan so both
            // counts are read the same way; only a strictly larger incoming count is an update.
            long storedCount = new SpectroScanCountEvent(null, mod.getCalibrationBytes()).getLastCalibratedScanCount();
            updated = storedCount < scan.getLastCalibratedScanCount();

            // Only the leading bytes are overwritten, so the stored float blocks survive, and this
            // happens whether or not the count advanced.
            System.arraycopy(calibrationBytes, 0, mod.getCalibrationBytes(), 0, calibrationBytes.length);
        }

        // The record is saved in every case, and the return value tells the caller whether the
        // scan count advanced.
        try(Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            realm.executeTransaction((r) -> saveDeviceRecord(mod, r));
        }

        return updated;
    }

    public static float[] parseCorrectionFactor(JsonObject json, ChromaModuleInfo mod) {
        // Corrections are read only when the JSON carries verification tile data and the record
        // has calibration bytes; otherwise a warning is logged and null returned.
        if(json.has("verification_tile_data") && mod.getCalibrationBytes() != null) {
            float[] corrections = new float[32];
            // Offset 8 + (16 + 16) * 4 = 136 is the correction block; wrap sets the position there
            // and the float view reads 32 values from it.
            ByteBuffer.wrap(mod.getCalibrationBytes(), 8+(16+16)*4, 32*4).asFloatBuffer().get(corrections);
            return corrections;
        }

        Log.w("Variable-SDK", "Unable to parseCorrectionFactor logical condition failed");

        return null;
    }

    static float[] getStoredSpectrum(ChromaModuleInfo mod) {
        if(mod.getCalibrationBytes() == null) {
            return null;
        }

        float[] whitePoint = new float[32];
        // Reads the 32-float block at offset 8, which holds the metadata written by
        // storeSpectroCalibration or the 0.8 defaults.
        ByteBuffer.wrap(mod.getCalibrationBytes(), 8, 32*4).asFloatBuffer().get(whitePoint);
        return whitePoint;
    }

    static JsonObject parseStoredJson(ChromaModuleInfo mod) {
        Gson gson = new GsonBuilder().create();
        // The record's color bytes are parsed as one JSON object, decoded with the platform
        // default charset that InputStreamReader uses.
        return gson.fromJson(new InputStreamReader(
                new ByteArrayInputStream(mod.getColorBytes())
        ), JsonObject.class);
    }

    static float[] getVerificationCurveValues(JsonObject json, String key) {
        // Returns null when either the verification_tile_data object or the key inside it is
        // missing.
        if(!json.has("verification_tile_data")) {
            return null;
        } else {
            JsonObject verificationData = json.getAsJsonObject("verification_tile_data");
            if(!verificationData.has(key)) {
                return null;
            }

            JsonArray whiteCal = verificationData.getAsJsonArray(key);
            return ProductExporter.toFloatArray(whiteCal);
        }
    }

    static SpectralCurve getVerificationCurve(JsonObject json, String key) {
        if (!json.has("verification_tile_data")) {
            return null;
        } else {
            JsonObject verificationData = json.getAsJsonObject("verification_tile_data");
            if(!verificationData.has(key)) {
                return null;
            }

            JsonArray curveData = verificationData.getAsJsonArray(key);
            // Same lookup as getVerificationCurveValues, but the values become doubles wrapped in
            // a SpectralCurve.
            return new SpectralCurve(ProductExporter.toDoubleArray(curveData), 400, 10);
        }
    }

    public static double getDoubleOrDefault(JsonObject json, String key, double def) {
        // Only a missing key yields def; a present value, including JSON null, goes through
        // getAsDouble and may throw.
        if (!json.has(key)) {
            return def;
        }
        return json.get(key).getAsDouble();
    }

    private static void saveDevice(ChromaModuleInfo mod, Realm realm) {
        // Must run inside a Realm transaction, which both callers supply through
        // executeTransaction.
        realm.insertOrUpdate(mod);
    }

    private static void saveDeviceRecord(ChromaModuleInfo module, Realm realm) {
        realm.insertOrUpdate(module);
    }
}
