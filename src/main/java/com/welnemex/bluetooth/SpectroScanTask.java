/*
 * Turns one sensor reading from a spectro device into a color scan and hands it to the waiting
 * capture listener. buildScan looks up the calibration record stored for the device serial and
 * keeps a double copy of the sense values. It then converts the values to a spectrum with
 * measureRaw and wraps everything in ScanResult2. dispatchScan delivers the result through
 * ThreadMarshaller and clears the listeners, so each request receives one scan.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.RealmManager;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.function.Function;

class SpectroScanTask extends SpectroDevice {

  public SpectroScanTask(BluetoothDevice bluetoothDevice, BluetoothLeService leService) {
    super(bluetoothDevice, leService);
  }

  private void deliverScan(ColorScan scan) {
    // A scan with no request pending reaches no listener.
    if (colorCaptureListener != null) colorCaptureListener.onColorCapture(this, scan);
    
    // Both listeners are cleared after delivery, so a later scan without a new request is dropped.
    errorListener = null;
    colorCaptureListener = null;
  }
  
  /**
   * One reading is enough to build a scan.
   */
  @Override protected int getRequiredScanCount() {
    return 1;
  }

  @Override protected void dispatchScan(ColorScan result) {
    ThreadMarshaller.dispatch(() -> deliverScan(result));
  }

  @Override protected ColorScan buildScan(
      float[] senseData,
      Function<float[], Void> senseToNorm,
      long flags) throws VariableException {
    try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
      // Throws NullPointerException when no calibration is stored for this serial, so a record
      // must be saved first, for example by CalibrationManager.
      ChromaModuleInfo calibration = Objects.requireNonNull(realm
          .where(ChromaModuleInfo.class)
          .equalTo("serialNumber", getSerial())
          .findFirst());

      // The float input is widened to double before measureRaw sees it, so rawColor holds the
      // values exactly as passed in. A null senseData fails here.
      int length = Objects.requireNonNull(senseData).length;
      double[] rawColor = new double[length];
      for(int i = 0; i < length; i++){
        rawColor[i] = senseData[i];
      }

      double[] spectrum = measureRaw(senseData, senseToNorm, flags);

      // The calibration fields are read while the Realm is still open, because this record is not
      // detached.
      return new ScanResult2(
          calibration.getSerial(),
          calibration.getModel(),
          calibration.getBatch(),
          new SpectralCurve(spectrum, 400, 10),
          rawColor
      );
    }
  }

  /**
   * Lab values are recomputed from the curve on each call rather than cached.
   */
  private static class ScanResult2 implements ColorScan {

    private final SpectralCurve curve;
    private final String serial;
    private final String batch;
    private final String model;
    private final double[] rawColor;

    private ScanResult2(String serial, String model, String batch, SpectralCurve curve,
        double[] rawColor) {
      this.curve = curve;
      this.serial = serial;
      this.batch = batch;
      this.model = model;
      this.rawColor = rawColor;
    }

    /**
     * Defaults to the D50 illuminant with the two-degree observer.
     */
    @Override public LabColor getAdjustedLabColor() {
      return curve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @Override public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
      return curve.toLab(illuminant, observer);
    }

    /**
     * Always a single entry, tagged with the scan's batch.
     */
    @Override public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminants, Observer observer) {
      return new ArrayList<BatchedLabColor>(){{

        add(new JsonBatchedLabColor(batch, curve.toLab(illuminants, observer)));
      }};
    }

    @Override public String getModel() {
      return model;
    }

    @Override public double[] getRawColor() {
      return rawColor;
    }

    @Override public SpectralCurve getSpectralCurve() {
      return null;
    }

    @Override public int toColor() {
      return curve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
    }

    @Override public String toHex() {
      return getAdjustedLabColor().toHex();
    }

    /**
     * Builds a plain map of the scan. batched_labs holds one entry for each Illuminants and
     * Observer pair, so its size is the product of the two enum sizes, and each entry repeats the
     * batch key. raw_color is the same array that the scan holds.
     */
    @Override public Map<String, Object> toMap() {
      Map<String, Object> map = new HashMap<>();
      map.put("batch", batch);
      map.put("serial", serial);
      map.put("model", model);
      map.put("raw_color", rawColor);
      map.put("adjusted_lab", curve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toMap());
      map.put("adjusted_lab_10_degree",
          getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());
      List<Map<String, Object>> labs = new ArrayList<>();
      for (Illuminants illuminants : Illuminants.values()) {
        for (Observer observer : Observer.values()) {
          Map<String, Object> batchedLab = new HashMap<>();
          batchedLab.put("batch", batch);
          batchedLab.put("lab", curve.toLab(illuminants, observer).toMap());
          labs.add(batchedLab);
        }
      }
      map.put("batched_labs", labs);
      return map;
    }
  }
}
