/*
 * Obtains a color module's calibration record by serial number and keeps a copy in the device
 * Realm database. The blocking path, loadOrFetchCalibration (also wrapped as a CompletableFuture),
 * reuses the stored record unless the server's Last-Modified header is newer. Otherwise it
 * downloads the model package and rebuilds the record from its info.json. The callback path,
 * loadCalibration, returns a stored record at once and refreshes its alignment batch in the
 * background. Failing that, it downloads the module and its batch, falling back to an already
 * stored batch when the batch download fails. Each Realm instance is opened and closed inside the
 * method that uses it.
 */
package com.welnemex.bluetooth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.SpectrumMeasurer;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipErrors;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import java8.util.concurrent.CompletableFuture;

import okhttp3.Headers;

public class CalibrationManager {

  /**
   * Receives a scan built from calibrated values; requestCalibration may pass null here.
   */
  public interface ColorScanCallback {
    void onScan(ColorScan scan);
  }

  /**
   * Blocking: the network and file work runs on the calling thread. Returns the stored record when
   * it is current, otherwise the freshly parsed and saved one.
   */
  static ChromaModuleInfo loadOrFetchCalibration(
      Context context,
      String serial,
      ProgressListener progressListener
  ) throws VariableException {
    // Starts true, so a missing record, or any exception while checking, leads to a download.
    boolean recalibrate = true;
    ChromaModuleInfo calibration = null;

    try (Realm localRealm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
      calibration = localRealm
          .where(ChromaModuleInfo.class)
          .equalTo("serialNumber", serial)
          .findFirst();
      if (calibration != null) {
        // Detaches the record so it stays usable after this block closes the Realm.
        calibration = localRealm.copyFromRealm(calibration);
        // Exceptions from the header fetch or the date comparison are caught below and leave
        // recalibrate true.
        Headers headers = ColorCloudApi.fetchModelPackageHeaders(serial);
        // keep the stored calibration unless the server copy is newer
        if (headers == null
            || headers.getDate("Last-Modified").getTime() <= calibration.getLastUpdated()) {
          recalibrate = false;
        }
      }
    } catch (Exception e) {
      // Failures here are only logged, and the method goes on to download.
      e.printStackTrace();
    }

    if (!recalibrate) return calibration;

    try {
      // Progress values from the download are forwarded, and dropped when no listener was given.
      SpectrumMeasurer.downloadModel(context, serial, p -> notifyProgress(progressListener, p));
    } catch (IOException e) {
      // The specific errors are raised only when nothing is stored; with a stored record, any
      // download failure, and any unmatched error, becomes the generic code -1 error.
      if (calibration == null) {
        // The caught IOException is matched against the ZipErrors instances with equals.
        if (ZipErrors.fileNotFound.equals(e)) {
          throw new CalibrationException(serial);
        }

        if (ZipErrors.decompressFailure.equals(e) || ZipErrors.downloadFailure.equals(e)) {
          throw new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "failed to fetch calibration");
        }
      }
      throw new VariableException(
          -1,
          "Unknown Error"
      );
    }
    // info.json is read from the model directory that the download just filled.
    File file = new File(SpectrumMeasurer.getModelDirectory(context, serial), "info.json");
    try {
      JsonObject json;
      try (FileReader reader = new FileReader(file)) {
        json = new JsonParser().parse(reader).getAsJsonObject();
      }
      // An existing detached record is updated in place, so it keeps its other fields.
      if (calibration == null) {
        calibration = new ChromaModuleInfo();
      }
      calibration.setInfoJson(json.toString().getBytes());
      calibration.setSerialNumber(serial);
      // lastUpdated takes the local time now, and the next Last-Modified comparison is made
      // against it.
      calibration.setLastUpdated(new Date().getTime());
      if (json.has("batch")) {
        calibration.setBatch(json.get("batch").getAsString());
      }
      if (json.has("model")) {
        calibration.setModel(json.get("model").getAsString());
      }
      try (Realm realm = Realm.getInstance(RealmManager.getDeviceRealmConfiguration())) {
        // A separate final variable is needed because the lambda cannot capture the reassigned
        // calibration.
        ChromaModuleInfo finalCalibration = calibration;
        realm.executeTransaction(r -> saveCalibration(finalCalibration, r));
      }
    } catch (IOException e) {
      // A failure to open or read the file becomes a network error with code 9004.
      throw new NetworkException(9004, "failure to parse json info");
    }
    return calibration;
  }

  /**
   * A stored record is delivered synchronously on the calling thread; otherwise the listeners are
   * called from ColorCloudApi's callbacks.
   */
  public static void loadCalibration(
      String serial,
      OnDownloadListener<ChromaModuleInfo> successListener,
      OnErrorListener<VariableException> errorListener
  ){
    RealmConfiguration config = RealmManager.getDeviceRealmConfiguration();
    try(Realm realm = Realm.getInstance(config)) {
      ChromaModuleInfo calibration = realm.where(ChromaModuleInfo.class).equalTo("serialNumber", serial).findFirst();
      if (calibration != null){
        // The batch refresh result is saved when it arrives, and its errors are ignored because no
        // error listener is passed.
        ColorCloudApi.downloadAlignmentBatch(
            calibration.getBatch(),
            batch -> persistBatch(config, batch), null);
        // The copy is taken before the try block closes the Realm.
        successListener.onDownloadSuccess(realm.copyFromRealm(calibration));
        return;
      }
    }
    ColorCloudApi.downloadChromaDevice(serial,
        chromaModule -> fetchBatchOrError(config, successListener, errorListener, chromaModule),
        errorListener);
  }

  private static void fetchBatchOrError(
      RealmConfiguration config,
      OnDownloadListener<ChromaModuleInfo> successListener,
      OnErrorListener<VariableException> errorListener,
      ChromaModuleInfo chromaModule
  ) {
    String batch;
    try(Realm realm = Realm.getInstance(config)) {
      // The batch key is read up front so the error path can look up a stored batch.
      batch = chromaModule.getBatch();
      // The module record is saved before the batch download, so it stays stored even if that
      // download fails.
      realm.executeTransaction(r -> insertCalibration(chromaModule, r));
    }

    ColorCloudApi.downloadAlignmentBatch(chromaModule.getBatch(), alignmentUnification ->
            persistAndNotifySuccess(config, successListener, chromaModule, alignmentUnification),
        exception -> checkBatchOnError(config, batch, errorListener, successListener, chromaModule, exception));
  }

  /**
   * Treats a failed batch download as success when an alignment batch with this key is already
   * stored, and otherwise forwards the network error.
   */
  private static void checkBatchOnError(
      RealmConfiguration config,
      String batch,
      OnErrorListener<VariableException> errorListener,
      OnDownloadListener<ChromaModuleInfo> successListener,
      ChromaModuleInfo chromaModule,
      NetworkException exception
  ) {
    AlignmentUnification batchUnification;
    try(Realm realm = Realm.getInstance(config)) {
      batchUnification = realm
          .where(AlignmentUnification.class)
          .equalTo("batchKey", batch)
          .findFirst();
    }
    if (batchUnification == null) {
      errorListener.onError(exception);
    } else {
      successListener.onDownloadSuccess(chromaModule);
    }
  }

  private static void persistAndNotifySuccess(
      RealmConfiguration config,
      OnDownloadListener<ChromaModuleInfo> successListener,
      ChromaModuleInfo chromaModule,
      AlignmentUnification alignmentUnification
  ) {
    // The batch is committed before the listener is told, so a listener that reads Realm finds it.
    try(Realm realm = Realm.getInstance(config)){
      realm.executeTransaction(r -> insertBatch(alignmentUnification, r));
    }
    successListener.onDownloadSuccess(chromaModule);
  }

  /**
   * Applies the module's calibration, stored or downloaded as on connect, to calibrated sense
   * values, as a Color Muse scan does. Models other than "4.0" give a null scan.
   */
  public static void requestCalibration(String model, String serial, double[] rawColor,
      ColorScanCallback callback, OnErrorListener errorListener){
    loadCalibration(serial, info -> callback.onScan("4.0".equals(model)
        ? new ColorModel.BatchModel(rawColor, Observer.TWO_DEGREE, info) : null), errorListener);
  }

  private static void insertBatch(AlignmentUnification batch, Realm realm) {
    // insertOrUpdate replaces any existing object with the same primary key rather than failing.
    realm.insertOrUpdate(batch);
  }

  private static void insertCalibration(ChromaModuleInfo chromaModule, Realm realm) {
    realm.insertOrUpdate(chromaModule);
  }

  public static CompletableFuture<ChromaModuleInfo> loadCalibrationFuture(
      Context context,
      String serial,
      ProgressListener progressListener
  ) {
    // Runs on CompletableFuture's default async executor, and a VariableException completes the
    // future exceptionally, wrapped in a RuntimeException.
    return CompletableFuture.supplyAsync(
        () -> loadCalibrationOrThrow(context, serial, progressListener));
  }

  private static ChromaModuleInfo loadCalibrationOrThrow(
      Context context,
      String serial,
      ProgressListener progressListener
  ) {
    try {
      return loadOrFetchCalibration(context, serial, progressListener);
    } catch (VariableException e) {
      // The wrap is needed because the Supplier lambda cannot throw a checked exception.
      throw new RuntimeException(e);
    }
  }

  private static void saveBatch(AlignmentUnification batch, Realm realm) {
    realm.insertOrUpdate(batch);
  }

  private static void persistBatch(
      RealmConfiguration configuration,
      AlignmentUnification batch
  ) {
    try(Realm realm = Realm.getInstance(configuration)) {
      realm.executeTransaction(r -> saveBatch(batch, r));
    }
  }

  private static void saveCalibration(ChromaModuleInfo calibration, Realm realm) {
    realm.insertOrUpdate(calibration);
  }

  private static void notifyProgress(ProgressListener progressListener, int progress) {
    if (progressListener != null) {
      progressListener.onProgress(progress);
    }
  }
}
