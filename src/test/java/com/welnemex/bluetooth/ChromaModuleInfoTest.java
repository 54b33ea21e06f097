/*
 * Checks how ChromaModuleInfo reads a ChromaDevice message: which calibration rows become its
 * sense lists for each model, which adjustment method of the batch it picks, and which missing
 * parts make the constructor throw. The helpers build a device with a fixed serial, one
 * calibration of priority 1 whose data is ROWS, and a batch holding the given adjustment methods.
 */
package com.welnemex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChromaModuleInfoTest {

    /**
     * Three sense rows. For model 4.0 the tests expect the second row as the previous senses and
     * the third row as the last senses, so their order in the array matters.
     */
    private static final String ROWS = "[{\"redSense\":100,\"greenSense\":200,\"blueSense\":300},"
            + "{\"redSense\":900,\"greenSense\":800,\"blueSense\":700},{\"redSense\":10,\"greenSense\":20,\"blueSense\":30}]";

    /**
     * Builds the device with the given model and batch number, and adds the methods to the batch
     * in the order given.
     */
    static ChromaDevice device(String model, int batch, ChromaDevice.AdjustmentMethod... methods) {
        return ChromaDevice.newBuilder().setSerial("563412EEFFC0").setChromaModel(model)
                .addCalibrations(ChromaDevice.ChromaCalibration.newBuilder().setPriority(1).setDataJson(ROWS)
                        .setBatch(ChromaDevice.ChromaBatch.newBuilder().setBatchNumber(batch)
                                .addAllAdjustmentMethods(Arrays.asList(methods))))
                .build();
    }

    static ChromaDevice.AdjustmentMethod method(int priority, String texture, String data) {
        return ChromaDevice.AdjustmentMethod.newBuilder().setPriority(priority)
                .setPhysicalTextureType(texture).setAdjustmentMethodData(data).build();
    }

    /**
     * Compares through a plain ArrayList's equals, whatever list class the getter hands back.
     */
    private static List<Double> list(List<Double> values) {
        return new ArrayList<>(values);
    }

    @Test
    public void keepsSenseValuesPerModel() throws Exception {
        ChromaModuleInfo current = new ChromaModuleInfo(device("4.0", 12, method(1, "smooth", "{}")));
        // The batch number 12 comes back as the string "12".
        assertEquals("12", current.getBatch());
        assertEquals(Arrays.asList(900d, 800d, 700d), list(current.getPrevSenseList()));
        assertEquals(Arrays.asList(10d, 20d, 30d), list(current.getLastSenseList()));

        // Model 1.1 keeps the second row as its previous senses but has zeros for its last senses;
        // model 1.0 has zeros for its previous senses too.
        ChromaModuleInfo legacy = new ChromaModuleInfo(device("1.1", 12, method(1, "smooth", "{}")));
        assertEquals(Arrays.asList(900d, 800d, 700d), list(legacy.getPrevSenseList()));
        assertEquals(Arrays.asList(0d, 0d, 0d), list(legacy.getLastSenseList()));

        ChromaModuleInfo first = new ChromaModuleInfo(device("1.0", 12, method(1, "smooth", "{}")));
        assertEquals(Arrays.asList(0d, 0d, 0d), list(first.getPrevSenseList()));
    }

    @Test
    public void choosesTexturedAdjustmentMethodOfHighestPriority() throws Exception {
        // A single point with a, b, c and dL, da, db fields. Method data shaped like this gives a
        // NearestNeighborCorrection, while "{}" gives a ColorNetwork.
        String points = "[{\"a\":50,\"b\":0,\"c\":0,\"dL\":1,\"da\":0,\"db\":0}]";
        // The priority 9 method has an empty texture and is passed over. Among the textured
        // methods, priority 2 beats priority 1, so the points data is chosen.
        ChromaModuleInfo pointsChosen = new ChromaModuleInfo(device("4.0", 12,
                method(9, "", "{}"), method(2, "smooth", points), method(1, "smooth", "{}")));
        assertTrue(pointsChosen.getAdjustmentMethod() instanceof NearestNeighborCorrection);

        // Here gloss at priority 3 outranks the points method at 2, so the network is chosen: the
        // highest priority wins whatever kind of data it carries.
        ChromaModuleInfo networkChosen = new ChromaModuleInfo(device("4.0", 12,
                method(2, "smooth", points), method(3, "gloss", "{}")));
        assertTrue(networkChosen.getAdjustmentMethod() instanceof ColorNetwork);
    }

    @Test
    public void rejectsDeviceWithoutCalibrationOrBatch() {
        // A device with no calibration throws CalibrationException. Batch number 0 throws
        // DeviceBatchException even with a usable method.
        assertThrows(CalibrationException.class, () -> new ChromaModuleInfo(ChromaDevice.newBuilder().setSerial("S").setChromaModel("4.0").build()));
        assertThrows(DeviceBatchException.class, () -> new ChromaModuleInfo(device("4.0", 0, method(1, "smooth", "{}"))));
        // a batch with no adjustment method of priority above 0 is as incomplete
        assertThrows(DeviceBatchException.class, () -> new ChromaModuleInfo(device("4.0", 12, method(0, "smooth", "{}"))));
    }
}
