/*
 * Drives a Bluetooth spectrophotometer: connecting, single color scans and calibration checks.
 * connect loads the stored calibration record asynchronously, reads the device scan counts,
 * possibly stores the device's calibration sense values, and then reports readiness. A scan
 * request is a characteristic write; the result returns as a SpectralScanEvent on the event bus,
 * is turned into a SpectroScan by buildScan and measureRaw, and goes to the one pending listener.
 * setCalibrationScans checks white, green and blue tile scans off the calling thread against
 * expected spectra stored in the calibration record, then writes the white sense values to the
 * device. The pending listeners and scanCount are shared between these paths, and each Realm
 * lookup opens its own instance keyed by the serial.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroScan;
import com.welnemex.bluetooth.spectro.SpectrumMeasurer;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.MatrixUtil;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.BiFunction;
import java8.util.function.Function;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpectroDevice extends BaseColorInstrument {
    /**
     * Bit flags passed on to SpectrumMeasurer.runModels; they can be combined, as in
     * FLAG_CALIBRATED | FLAG_RAW.
     */
    public static int FLAG_RAW         = 1 << 2;
    public static int FLAG_CALIBRATED  = 1 << 3;
    public static int FLAG_WHITE_TILE  = 1 << 4;

    protected OnErrorListener errorListener;
    protected OnColorCaptureListener colorCaptureListener;
    /**
     * Stays null until connect reads scan counts, and stays null for legacy content or firmware,
     * which makes isCalibrated false and scans carry -1.
     */
    private ScanCount scanCount;

    SpectroDevice(BluetoothDevice peripheral, BluetoothLeService service) {
        super(peripheral, service);
    }

    private static void notifyStateChangeAsync(DeviceConnectionListener listener, int percentage) {
        ThreadMarshaller.dispatch(() -> {
            notifyStateChange(listener, percentage);
        });
    }

    private static void notifyStateChange(DeviceConnectionListener listener, int percentage) {
        // Progress is always reported with the first two arguments 5 and 5; the finished
        // connection reports 5 and 6.
        listener.onStateChange(5, 5, percentage);
    }

    /**
     * White, green and blue tile scans; setCalibrationScans rejects fewer.
     */
    protected int getRequiredScanCount() {
        return 3;
    }

    /**
     * Wrapped so the checked exception can leave the supplyAsync lambda. The error handler then
     * unwraps two causes to reach the VariableException (see unwrap).
     */
    private <T extends ColorScan> boolean runCalibrationCheck(Collection<T> scans) {
        try {
            return this.verifyCalibrationScans(scans);
        } catch (VariableException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The VariableException two causes down, where runCalibrationCheck and the connect stages wrap
     * it. Any other failure, such as a null pointer, becomes the generic -1 error.
     */
    private static VariableException unwrap(Throwable e) {
        Throwable cause = e.getCause().getCause();
        return cause instanceof VariableException ? (VariableException) cause : new VariableException(-1, "Unknown Error");
    }

    @Override
    protected int toBatteryLevel(double batteryVoltage) {
        // Linear over the 0.15 V span between the two limits, floored. Example: 3.925 V gives
        // (0.075 / 0.15) * 100 = 50; 3.99 V gives about 93.3, floored to 93.
        double maxVoltage = 4.00;
        double minVoltage = 3.85;
        return batteryVoltage >= maxVoltage
                ? 100
                : batteryVoltage < minVoltage
                ? 0
                : (int) Math.floor(((batteryVoltage - minVoltage) / 0.15) * 100.00);
    }

    @Override
    ColorInstrument connect(final String serial, final DeviceConnectionListener listener, OnErrorListener errorListener) {

        // Returns at once; the chain below runs asynchronously, and each load progress percentage
        // is forwarded to the listener on the marshalled thread.
        CalibrationManager.loadCalibrationFuture(Objects.requireNonNull(Objects.requireNonNull(Variable.instance()).getConfiguration().getApplicationContext()), serial, percent -> {
            notifyStateChangeAsync(listener, percent);
        }).handle(new BiFunction<ChromaModuleInfo, Throwable, ChromaModuleInfo>() {
            @Override
            public ChromaModuleInfo apply(ChromaModuleInfo chromaModuleInfo, Throwable error) {
                if (error != null) {
                    // The load error's cause two levels down is rewrapped, so that after the
                    // future wraps this RuntimeException, unwrap in the next stage finds it again
                    // two causes down.
                    throw new RuntimeException(error.getCause().getCause());
                }

                logDebug("-> fetching info.json from file");
                JsonObject info = CalibrationJson.parseStoredJson(chromaModuleInfo);

                // without a white_spectrum entry the stored content is the legacy remote content
                SpectralCurve verification_spectrum = CalibrationJson.getVerificationCurve(info, "white_spectrum");
                if (verification_spectrum == null) {
                    Log.w("Variable-SDK", "legacy spectro. remote content");
                    return chromaModuleInfo;
                }

                // check to see if spectro has SPECTRO_SCAN_COUNTS characteristic uuid
                logDebug("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
                BlueGeckoController controller = service.getBleDevice(getPeripheral());

                // if not, assume legacy spectro firmware
                if (!controller.has(Characteristics.SPECTRO_SCAN_COUNTS)) {
                    Log.w("Variable-SDK", "legacy spectro. firmware");
                    return chromaModuleInfo;
                }

                logDebug("---> fetching SPECTRO_SCAN_COUNTS");
                // poll until the scan counts can be read
                long start = System.currentTimeMillis();
                byte[] data;
                // Each read waits up to 5 s, with a 1 s pause after a failed read. There is no
                // overall limit, so this stage blocks until data arrives or the device disconnects.
                do {
                    data = controller.get(Characteristics.SPECTRO_SCAN_COUNTS, 5000);
                    if (data == null) {
                        SystemClock.sleep(1000);
                    }
                } while (data == null && controller.isConnected());
                // The loop only ends without data once the controller reports it is disconnected.
                if (data == null) {
                    throw new RuntimeException(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
                }

                SpectroScanCountEvent counts = new SpectroScanCountEvent(getPeripheral(), data);
                long stop = System.currentTimeMillis();
                logDebug("result: " + (stop - start) + " data: " + data);

                // The lifetime count is kept locally from here on, incremented with each scan
                // received.
                scanCount = new ScanCount(counts.getLifetimeScanCount(), counts.getLastCalibratedScanCount());

                boolean requires_calibration_check = CalibrationJson.updateScanCalibration(chromaModuleInfo, counts, data);
                logDebug("----> requires CalibrationSenseValuesFetch: " + requires_calibration_check);

                // Only when updateScanCalibration says so is the correction-factor characteristic
                // read (8 s timeout) and stored with the record.
                if (requires_calibration_check) {
                    logDebug("-----> fetching calibration sense values from device");
                    data = controller.get(Characteristics.CALIBRATION_CORRECTION_FACTOR, 8000);
                    CalibrationSenseValueEvent senseValues = new CalibrationSenseValueEvent(getPeripheral(), data);

                    logDebug("------> storing calibration sense values");
                    CalibrationJson.storeSpectroCalibration(chromaModuleInfo, info, senseValues.getSenseValues());
                }

                logDebug("-------> COMPLETE");
                return chromaModuleInfo;
            }
        }).handle(new BiFunction<ChromaModuleInfo, Throwable, Object>() {
            @Override
            public Object apply(ChromaModuleInfo ignored, Throwable error) {
                // Both outcomes go to the marshalled thread; errorListener here is the connect
                // argument, which shadows the field.
                ThreadMarshaller.dispatch(() -> {
                    if (error != null) {
                        errorListener.onError(unwrap(error));
                    } else {
                        logDebug("--------> FINISHED CONNECTION SUCCESS");
                        listener.onStateChange(5, 6, null);
                        listener.onDeviceReady(SpectroDevice.this);
                    }
                });
                return null;
            }
        });
        return this;
    }

    private static void logDebug(String s) {
        Log.d("Variable-SDK", s);
    }

    @Override
    public String getModel() {
        // A serial with no stored record makes requireNonNull throw.
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            ChromaModuleInfo chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            return Objects.requireNonNull(chromaModuleInfo).getModel();
        }
    }

    @Override
    public ScanCount getScanCounts() {
        return scanCount;
    }

    /**
     * Listeners are cleared after delivery, so each request gets one callback, and a scan with no
     * request pending reaches no listener.
     */
    protected void dispatchScan(ColorScan colorScan) {
        ThreadMarshaller.dispatch(() -> {
            if (colorCaptureListener != null) colorCaptureListener.onSpectrumCapture(SpectroDevice.this, colorScan);
            colorCaptureListener = null;
            errorListener = null;
        });
    }

    @Override
    public boolean isCalibrated() {
        // Calibrated while at most 1000 scans have passed since the last calibration. Example:
        // lifetime 5400 and last calibration 4500 give 900, so true; lifetime 5501 gives 1001, so
        // false.
        return scanCount == null ? false : scanCount.getLifetimeScanCount() - scanCount.getLastCalibrationScanCount() <= 1000;
    }

    @Override
    public void requestColorScan(OnColorCaptureListener callback, OnErrorListener errorListener) {
        colorCaptureListener = callback;
        this.errorListener = errorListener;
        // The result comes back later through onSpectralScan; a second request before then
        // replaces both pending listeners.
        service.writeCharacteristic(getPeripheral(), Characteristics.SPECTRAL_SCAN, " ");
    }

    private void writeSpectrum(float[] data) {
        // Two bytes per value, big-endian by ByteBuffer default: each value is shifted down by 0.2
        // and scaled to 16 bits. Example: 0.7 gives 0.5 * 65535 = 32767.5, rounded to 32768.
        ByteBuffer bb = ByteBuffer.wrap(new byte[data.length * 2]);
        for (float c : data) {
            bb.putChar((char) Math.round((c - .2) * 65535d));
        }

        service.writeCharacteristic(getPeripheral(), Characteristics.CALIBRATION_CORRECTION_FACTOR, bb.array());
    }

    private void reportError(VariableException error) {
        if (errorListener != null) {
            this.errorListener.onError(error);
        }
        // Clearing both listeners ends the pending request, so it gets a single error callback.
        errorListener = null;
        colorCaptureListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorCodeEvent(BluetoothErrorCodeEvent event) {
        if (event.isScanError()) reportError(new VariableException(9016, "failed to scan"));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateChanged(ConnectionStateChangedEvent event) {
        super.onConnectionStateChanged(event);
        // Every connection state change, whatever the new state, fails the pending request; with
        // none pending it only clears the listeners.
        reportError(new VariableException(VariableException.DEVICE_NOT_CONNECTED, "device not connected"));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSpectralScan(SpectralScanEvent event) {
        // Counted before buildScan so the scan carries the updated lifetime count.
        if(scanCount != null) scanCount.incrementLifetimeScanCount();

        try {
            // With no scale function, measureRaw applies the correction factor stored in the
            // record.
            ColorScan colorScan = buildScan(event.getSenseValues(), null, FLAG_RAW);
            dispatchScan(colorScan);
        } catch (VariableException e) {
            // This handler runs on a background thread, so the error goes to the marshalled thread
            // like a successful scan does.
            ThreadMarshaller.dispatch(() -> {
                reportError(e);
            });
        }
    }

    /**
     * The white scan is checked first, then green and blue if present. The white sense values are
     * written to the device only after every check passes. Returns false when no BLE controller
     * exists. Without scan counts (legacy firmware) only the write follows the checks, and the
     * result says whether the device was still connected.
     */
    private <T extends ColorScan> boolean verifyCalibrationScans(Collection<T> scans) throws VariableException {

        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {

            ChromaModuleInfo chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst();
            JsonObject info = CalibrationJson.parseStoredJson(chromaModuleInfo);

            final Illuminants defaultIlluminant = Illuminants.D65;
            final Observer defaultObserver = Observer.TEN_DEGREE;

            // first do the white tile check
            Iterator<T> scanIterator = scans.iterator();

            // The collection's iteration order decides the tiles: first white, then green, then
            // blue.
            float[] whiteRaw = MatrixUtil.toFloatArray(scanIterator.next().getRawColor());
            // A null scale makes measureRaw use the stored correction factor for the white check.
            ColorScan cal_white = buildScan(whiteRaw, null, FLAG_WHITE_TILE);
            LabColor white_tile_verification = cal_white.getAdjustedLabColor(defaultIlluminant, defaultObserver);

            SpectralCurve expected_white_verification_spectrum = CalibrationJson.getVerificationCurve(info, "white_spectrum");
            LabColor expected_white_verification_tile_value = expected_white_verification_spectrum.toLab(defaultIlluminant, defaultObserver);
            double white_tile_tolerance = CalibrationJson.getDoubleOrDefault(info, "white_tile_tolerance", 6.0);
            // Fails when the DeltaE2000 between the expected and measured white exceeds the
            // tolerance, 6.0 if the record has none.
            if (expected_white_verification_tile_value.compare(ColorDelta.Types.DeltaE2000, white_tile_verification) > white_tile_tolerance) {
                throw new VariableException(VariableException.CALIBRATION_FAILURE, "failed white tile tolerance");
            }

            // w_cal is, per index, the expected white value divided by the measured one; example:
            // 0.9 expected over 0.8 measured gives 1.125. It then scales the green and blue
            // spectra through scaleFunction in place of the stored correction factor.
            double[] w_max_raw = measureRaw(whiteRaw, null, FLAG_CALIBRATED);
            double[] sp = expected_white_verification_spectrum.getRawData();
            float[] w_cal = new float[sp.length];
            for (int i = 0; i < sp.length; i++) {
                w_cal[i] = (float) (sp[i] / w_max_raw[i]);
            }

            // next compute and check green tile check
            if (scanIterator.hasNext()) {
                float[] greenRaw = MatrixUtil.toFloatArray(scanIterator.next().getRawColor());
                ColorScan cal_green = buildScan(greenRaw, scaleFunction(w_cal), FLAG_CALIBRATED | FLAG_RAW);
                LabColor green_tile_verification = cal_green.getAdjustedLabColor(defaultIlluminant, defaultObserver);

                SpectralCurve expected_green_verification_spectrum = CalibrationJson.getVerificationCurve(info, "green_spectrum");
                LabColor expected_green_verification_tile_value = expected_green_verification_spectrum.toLab(defaultIlluminant, defaultObserver);
                double green_tile_tolerance = CalibrationJson.getDoubleOrDefault(info, "green_tile_tolerance", 1.0);
                if (expected_green_verification_tile_value.compare(ColorDelta.Types.DeltaE2000, green_tile_verification) > green_tile_tolerance) {
                    throw VariableException.GREEN_VERIFICATION_ERROR;
                }
            }

            // make sure that there was a third strip to compute against
            if (scanIterator.hasNext()) {
                float[] blueRaw = MatrixUtil.toFloatArray(scanIterator.next().getRawColor());
                ColorScan cal_blue = buildScan(blueRaw, scaleFunction(w_cal), FLAG_CALIBRATED | FLAG_RAW);
                LabColor blue_tile_verification = cal_blue.getAdjustedLabColor(defaultIlluminant, defaultObserver);

                SpectralCurve expected_blue_verification_spectrum = CalibrationJson.getVerificationCurve(info, "blue_spectrum");
                LabColor expected_blue_verification_tile_value = expected_blue_verification_spectrum.toLab(defaultIlluminant, defaultObserver);

                double blue_tile_tolerance = CalibrationJson.getDoubleOrDefault(info, "blue_tile_tolerance", 1.0);
                if (expected_blue_verification_tile_value.compare(ColorDelta.Types.DeltaE2000, blue_tile_verification) > blue_tile_tolerance) {
                    throw VariableException.BLUE_VERIFICATION_ERROR;
                }
            }

            // last write this sense value to the spectro
            BlueGeckoController controller = service.getBleDevice(getPeripheral());
            if (controller == null) {
                Log.wtf("Variable-SDK", "controller is null");
                return false;
            }

            // The write happens only after every tile check has passed, and before the counts are
            // read again.
            writeSpectrum(whiteRaw);
            // Legacy firmware has no scan counts (the connect read none), and the connect stored no
            // calibration for it, so there is nothing to refresh or update; the write went nowhere
            // if the device has disconnected.
            if (scanCount == null) {
                return controller.isConnected();
            }

            // refresh the scan counts after writing the calibration
            byte[] data = controller.get(Characteristics.SPECTRO_SCAN_COUNTS);
            SpectroScanCountEvent counts = new SpectroScanCountEvent(getPeripheral(), data);
            scanCount.setScanCounts(counts.getLifetimeScanCount(), counts.getLastCalibratedScanCount());

            // The record is updated with the new counts, and the white sense values are stored as
            // its calibration.
            CalibrationJson.updateScanCalibration(chromaModuleInfo, counts, data);
            CalibrationJson.storeSpectroCalibration(chromaModuleInfo, info, whiteRaw);

            return true;
        }
    }

    @Override
    public void requestCalibration(OnColorCaptureListener callback, OnErrorListener error) {
        requestColorScan(callback, error);
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener callback, OnErrorListener<VariableException> onError) {
        // Too few scans throws on the caller's thread instead of reaching onError.
        if (scans.size() < getRequiredScanCount()) {
            throw new RuntimeException(String.format("Invalid Calibration Scan Size. Must be %d, but got %d", getRequiredScanCount(), scans.size()));
        }

        // The check runs on the future's default async executor; the boolean result or the
        // unwrapped error is delivered on the marshalled thread.
        CompletableFuture
                .supplyAsync(() -> runCalibrationCheck(scans))
                .handle((calibrated, error) -> {
                    ThreadMarshaller.dispatch(() -> {
                        if (error != null) {
                            onError.onError(unwrap(error));
                        } else {
                            callback.onCalibrationResult(this, calibrated);
                        }
                    });
                    return null;
                });
    }

    /**
     * Loads the stored record by serial (it must exist), then packs its serial, model, batch,
     * stored spectrum and white verification curve with the measured spectrum; the scan count is
     * -1 when counts are unknown.
     */
    protected ColorScan buildScan(float[] senseData, Function<float[], Void> senseToNorm, long flags) throws VariableException {
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            ChromaModuleInfo chromaInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            JsonObject info = CalibrationJson.parseStoredJson(chromaInfo);

            return new SpectroScan(
                    chromaInfo.getSerial(),
                    chromaInfo.getModel(),
                    chromaInfo.getBatch(),
                    -1.0F,
                    senseData,
                    CalibrationJson.getStoredSpectrum(chromaInfo),
                    CalibrationJson.getVerificationCurveValues(info, "white_spectrum"),
                    measureRaw(senseData, senseToNorm, flags),
                    400,
                    710,
                    10,
                    scanCount != null ? scanCount.getLifetimeScanCount() : -1L);
        }
    }

    protected double[] measureRaw(float[] senseData, Function<float[], Void> senseToNorm, long flags) throws VariableException {
        try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
            ChromaModuleInfo chromaInfo = Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());
            JsonObject info = CalibrationJson.parseStoredJson(chromaInfo);

            // A caller-supplied scale function wins; otherwise the record's correction factor is
            // turned into one.
            senseToNorm = senseToNorm != null ? senseToNorm : scaleFunction(CalibrationJson.parseCorrectionFactor(info, chromaInfo));
            float[] spectrum = SpectrumMeasurer.runModels(Variable.instance().getConfiguration().getApplicationContext(), chromaInfo.getSerial(), CalibrationJson.readAnnotations(info), senseData, senseToNorm, flags);
            // The float spectrum from runModels is widened element by element to double.
            double[] result = new double[spectrum.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = spectrum[i];
            }
            return result;
        }
    }

    /**
     * Scales the spectrum in place and returns null only to fit Function; a null scale leaves it
     * unchanged, and scale must be at least as long as the spectrum.
     */
    private static Void applyScale(float[] scale, float[] spectrum) {
        if (scale == null) return null;

        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] *= scale[i];
        }
        return null;
    }

    protected static Function<float[], Void> scaleFunction(float[] scale) {
        // The lambda keeps a reference to the array, so a later change to its contents changes the
        // scaling.
        return (spectrum) -> applyScale(scale, spectrum);
    }
}
