/*
 * Checks that ColorModel.BatchModel and ColorScan.calculate turn raw sense values into Lab through
 * a stored calibration and batch alignment. Before each test, a ChromaModuleInfo and an
 * AlignmentUnification for batch 12 are written to the device realm. Each adjustment network is
 * IDENTITY, so a reading equal to the white patch should come out as Lab 100, 0, 0. The tests read
 * the colours back through the scan's getters, and calculate finds the stored info by model and
 * serial.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorMuseScanTest {

    // maps [L/100, (a+128)/256, (b+128)/256] back to L, a, b
    private static final String IDENTITY = "{\"shape\":[3,3],\"layerTypes\":[\"InputLayer\",\"LinearLayer\"],"
            + "\"weights\":[[[100,0,0],[0,256,0],[0,0,256]]],\"biasWeights\":[[0,-128,-128]]}";
    /**
     * The serial the module info is stored under, which calculate is given to look it up.
     */
    private static final String SERIAL = "563412EEFFC0";
    /**
     * Equal to the first calibration row, the D50 white patch, so the calibration should map it to
     * white.
     */
    private static final double[] WHITE_SENSE = {1000, 1000, 1000};

    private ChromaModuleInfo info;

    @Before
    public void storeCalibrationAndAlignment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VariableUtil.setupKeys(context);
        Realm.init(context);
        // three patches (D50 white, a red, a blue), each read as one channel pattern, then cap and offset rows
        ChromaDevice device = ChromaDevice.newBuilder().setSerial(SERIAL).setChromaModel("4.0")
                .addCalibrations(ChromaDevice.ChromaCalibration.newBuilder().setPriority(1)
                        .setDataJson("[{redSense:1000,greenSense:1000,blueSense:1000},{redSense:1000,greenSense:0,blueSense:0},"
                                + "{redSense:0,greenSense:0,blueSense:1000},{redSense:900,greenSense:800,blueSense:700},"
                                + "{redSense:10,greenSense:20,blueSense:30}]")
                        .setCalColorSetReferenceDataJson("{xyz_d50:[[96.422,100,82.521],[41.24,21.26,1.93],[18.05,7.22,95.05]]}")
                        .setBatch(ChromaDevice.ChromaBatch.newBuilder().setBatchNumber(12)
                                .addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder().setPriority(1)
                                        .setPhysicalTextureType("smooth").setAdjustmentMethodData(IDENTITY))))
                .build();
        // Built from the message before the realm write, and also kept in the field for the
        // BatchModel test.
        info = new ChromaModuleInfo(device);
        // The alignment for batch 12 lists priorities ['7'], unified networks for 95 and 7, and an
        // aligned network for 95. The first test expects the batched colours in the order 7, 95,
        // 12.
        AlignmentUnification alignment = new AlignmentUnification("12", JsonParser.parseString(
                "{priorities:['7'], uANN:{'12':{'95':" + IDENTITY + ",'7':" + IDENTITY + "}}, aANN:{'95':" + IDENTITY + "}}")
                .getAsJsonObject());
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            realm.executeTransaction(r -> {
                r.insertOrUpdate(info);
                r.insertOrUpdate(alignment);
            });
        }
    }

    private static void assertWhite(ColorScan scan) {
        LabColor lab = scan.getAdjustedLabColor(Illuminants.D50, Observer.TWO_DEGREE);
        // Each component must be within 0.05 of white.
        assertArrayEquals(new double[]{100, 0, 0}, new double[]{lab.getL(), lab.getA(), lab.getB()}, 0.05);
    }

    @Test
    public void calibratedWhiteSenseValuesGiveWhiteLabAndOneColourPerBatch() {
        // Builds the scan directly from the sense values and the module info, with no realm
        // lookup.
        ColorModel.BatchModel scan = new ColorModel.BatchModel(WHITE_SENSE, Observer.TWO_DEGREE, info);

        assertWhite(scan);
        List<BatchedLabColor> batched = scan.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);
        // One Lab colour per batch, in the order 7, then 95, then the module's own batch 12.
        assertEquals("[7, 95, 12]", StreamSupport.stream(batched).map(BatchedLabColor::getBatch)
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void calculateAppliesTheStoredCalibration() {
        ColorScan[] results = new ColorScan[2];
        // The error callback throws, so any reported error fails the test.
        ColorScan.calculate("4.0", SERIAL, WHITE_SENSE, scan -> results[0] = scan, e -> { throw new AssertionError(e); });
        assertWhite(results[0]);

        // Preloaded with a non-null value: the assert below passes only if calculate called back
        // with null for model 3.0, since a callback never called would leave it set.
        results[1] = results[0];
        ColorScan.calculate("3.0", SERIAL, WHITE_SENSE, scan -> results[1] = scan, e -> { throw new AssertionError(e); });
        assertNull(results[1]);
    }
}
