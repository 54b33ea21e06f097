/*
 * Drives a Bluetooth color sensor through one-shot capture requests. requestCalibration or
 * requestColorScan stores a pending listener and reads the COLOR_SCAN characteristic, and the
 * reply arrives as a ScanEvent on the main thread. onScanEvent keeps only events from this
 * peripheral, applies the per-channel factors and the stored last-sense offsets, hands the result
 * to the pending listener and then clears it. setCalibrationScans derives those factors from one
 * scan against the stored prev-sense values, and requestColorScan refuses to run until they exist.
 * Device details come from the Realm record for the serial, which is reloaded on each use.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

class BluetoothColorDevice extends BaseColorInstrument {
    /**
     * Pending one-shot listener, set by each request and cleared after the next matching scan is
     * delivered, so a scan that arrives with no request pending is dropped.
     */
    private OnColorCaptureListener captureListener;
    /**
     * Per-channel multipliers for X, Y and Z; null means uncalibrated, which isCalibrated reports
     * and requestColorScan rejects.
     */
    private double[] calibrationFactors;

    BluetoothColorDevice(BluetoothDevice peripheral, BluetoothLeService bluetoothService) {
        super(peripheral, bluetoothService);
    }

    /**
     * Returns a detached copy of the record for this serial, or null when none exists; the legacy
     * migration runs on the managed object before copying, and copyFromRealm keeps the result
     * usable after the Realm closes at the end of the try block.
     */
    private ChromaModuleInfo loadDevice() {
        try(Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            ChromaModuleInfo deviceRecord = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();

            if (deviceRecord != null) {
                deviceRecord.migrateLegacyRecord();
                return realm.copyFromRealm(deviceRecord);
            }
        }
        return null;
    }

    /**
     * Posts the ready notification through ThreadMarshaller instead of calling the listener on the
     * calibration callback's thread.
     */
    private void dispatchConnected(DeviceConnectionListener listener, ChromaModuleInfo calibration) {
        ThreadMarshaller.dispatch(() -> notifyConnected(listener));
    }

    /**
     * The listener sees the state change before onDeviceReady hands it this instance.
     */
    private void notifyConnected(DeviceConnectionListener listener) {
        listener.onStateChange(5, 6, null);
        listener.onDeviceReady(this);
    }

    @Override
    protected int toBatteryLevel(double voltage) {
        return (int) Math.floor(voltage >= 4.0 ? 100.0 : (voltage < 3.5 ? 0 : 100 * ((voltage - 3.5) / 0.5)));
    }

    @Override
    public ColorInstrument connect(String serial,
                                    final DeviceConnectionListener listener,
                                    OnErrorListener onErrorListener) {
        // Connection is reported only through the calibration load's success callback, while this
        // instance is returned right away.
        CalibrationManager.loadCalibration(serial, calibration -> dispatchConnected(listener, calibration), onErrorListener);
        return this;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateChanged(ConnectionStateChangedEvent event) {
        super.onConnectionStateChanged(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanEvent(ScanEvent event) {
        Log.d("Variable-SDK", "Got ScanEvent");
        // The bus delivers every ScanEvent to each subscriber, so only events carrying this
        // peripheral's address go on.
        if (!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }
        // Reloaded on every event so the offsets and model come from the current stored record.
        ChromaModuleInfo chromaModuleInfo = loadDevice();

        double[] calibratedReadings;
        if(calibrationFactors == null) {
            // Uncalibrated: send the raw values straight through
            calibratedReadings  = new double[]{event.getX(), event.getY(), event.getZ()};
        } else {
            // Each channel is scaled by its factor, shifted down by the stored last-sense offset
            // and clamped at zero; for example X 200 with factor 0.5 and offset 10 gives 200 * 0.5
            // - 10 = 90, while an offset above 100 would give 0.
            calibratedReadings  = new double[]{
                    Math.max(event.getX() * calibrationFactors[0] - chromaModuleInfo.getLastSenseList().get(0), 0),
                    Math.max(event.getY() * calibrationFactors[1] - chromaModuleInfo.getLastSenseList().get(1), 0),
                    Math.max(event.getZ() * calibrationFactors[2] - chromaModuleInfo.getLastSenseList().get(2), 0),
            };
        }

        // Only a pending request receives the reading, and clearing the listener afterwards means
        // one request yields one callback.
        if(captureListener != null) {
            // Only the "4.0" model has a reading builder here, using the two-degree observer; any
            // other model delivers null to the listener.
            switch(chromaModuleInfo.getModel()) {
                case "4.0":
                    captureListener.onColorCapture(this, new ColorModel.BatchModel(calibratedReadings, Observer.TWO_DEGREE, chromaModuleInfo));
                    break;
                default:
                    System.out.print("Cannot build Color Reading from scan over bluetooth");
                    captureListener.onColorCapture(this, null);
            }
            captureListener = null;
        }
    }

    @Override
    public String getModel() {
        return loadDevice().getModel();
    }

    @Override
    public boolean isCalibrated() {
        return calibrationFactors != null;
    }

    @Override
    public void requestCalibration(OnColorCaptureListener colorCaptureListener, OnErrorListener onErrorListener) {
        // Clearing the factors makes the next scan arrive unscaled and leaves isCalibrated false
        // until setCalibrationScans accepts new factors.
        this.calibrationFactors = null;
        this.captureListener = colorCaptureListener;
        // The reading comes back as a ScanEvent, which onScanEvent matches to the pending
        // listener.
        service.readCharacteristic(getPeripheral(), Characteristics.COLOR_SCAN);
    }

    @Override
    public void requestColorScan(OnColorCaptureListener captureListener,
                                  OnErrorListener onErrorListener) {
        // Without factors the scan is refused: error code 9008 goes only to a non-null error
        // listener, and the pending listener is left as it was.
        if(calibrationFactors == null) {
            if (onErrorListener != null) {
                Log.e("Variable-SDK", "requestColorScan must be called after calibration");
                if (onErrorListener != null) {
                    onErrorListener.onError(new VariableException(9008, "Device not calibrated"));
                }
            }
            return;
        }

        this.captureListener = captureListener;
        service.readCharacteristic(getPeripheral(), Characteristics.COLOR_SCAN);
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener listener, OnErrorListener<VariableException> onErrorListener) {
        // Exactly one scan is accepted; any other count throws before any stored state changes.
        if(scans.size() != 1) {
            throw new RuntimeException("scans mismatch for setCalibrationScans.");
        }

        double[] rawReading = scans.iterator().next().getRawColor();
        // When factors are already set, the stored offset is added back to the reading and the
        // result is divided by the current factor before new factors are derived.
        if(calibrationFactors != null) {
            // This undoes the scan-time transform, where calibrated = raw * factor - offset, so
            // raw = (calibrated + offset) / factor; the values are written back into the array
            // that getRawColor returned.
            rawReading[0] = (rawReading[0] + loadDevice().getLastSenseList().get(0)) / calibrationFactors[0];
            rawReading[1] = (rawReading[1] + loadDevice().getLastSenseList().get(1)) / calibrationFactors[1];
            rawReading[2] = (rawReading[2] + loadDevice().getLastSenseList().get(2)) / calibrationFactors[2];
        }

        // compute the 'calibration factors' to these scans by checking the difference between the 'raw reading' (stored ranges)
        // to expectations.
        RealmList<Double> prev = loadDevice().getPrevSenseList();
        // Each new factor is the stored prev-sense value divided by the raw reading, so prev must
        // hold at least as many entries as the reading; for example prev 100 over raw 80 gives
        // 1.25.
        double[] newCalibrationFactors = new double[rawReading.length];
        for(int i=0; i<rawReading.length; i++) {
            newCalibrationFactors[i] = prev.get(i) / rawReading[i];

            // One factor outside 0.1 to 2.0 rejects the whole calibration, even if earlier
            // channels passed; for example prev 100 over raw 40 gives 2.5, leaving the device
            // uncalibrated and sending false to the listener.
            if(newCalibrationFactors[i] < 0.1 || newCalibrationFactors[i] > 2.0) {
                this.calibrationFactors = null;
                if (listener != null) {
                    listener.onCalibrationResult(this, false);
                }
                return;
            }
        }

        // Factors are replaced only after every channel passes the range check.
        calibrationFactors = newCalibrationFactors;
        if (listener != null) {
            listener.onCalibrationResult(this, true);
        }
    }
}
