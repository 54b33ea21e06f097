/*
 * Fetches firmware release lists for two device models and downloads firmware images over HTTP,
 * reporting results through the default EventBus. The async methods and downloadFirmwareBytes post
 * Runnables to one Handler thread, so queued requests run one at a time in the order they were
 * posted. Each release-list fetch makes two blocking calls: the first reads the uid of the model's
 * current firmware release, the second reads the release list. Every release in that list is then
 * tagged with a boolean "published" that is true only for the current uid. Callers get results
 * only as events posted from that background thread.
 */
package com.welnemex.therma.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.events.web.FirmwareDownloadCompleteEvent;
import com.welnemex.therma.events.web.FirmwareReleasesDownloadEvent;
import com.welnemex.therma.events.web.WebFailureEvent;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FirmwareUtil {

    /**
     * Handler bound to the looper of the thread started in the constructor; every Runnable posted
     * here runs on that single thread, one after another.
     */
    private final Handler mHandler;

    public FirmwareUtil() {
        // start() must come before getLooper(), which returns null for a thread that is not alive.
        HandlerThread ht = new HandlerThread("Firwmare Manager Thread");
        ht.start();
        mHandler = new Handler(ht.getLooper());
    }

    /**
     * Makes two blocking HTTP calls, so it belongs on a background thread such as mHandler's;
     * transport errors from execute() propagate as IOException without posting an event here.
     */
    public JsonObject downloadColorMuseFirmwareReleases() throws IOException {
        Retrofit r = new Retrofit.Builder()
                .baseUrl("https://firmware.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebService ws = r.create(WebService.class);

        Response<JsonObject> retValue = ws.fetchRadiusFirmwareLine().execute();
        // A non-2xx status posts a WebFailureEvent and throws; the async wrapper then catches the
        // IOException and posts a second WebFailureEvent.
        if(!retValue.isSuccessful()){
            EventBus.getDefault().post(new WebFailureEvent("Failure to Communicate with Server"));
            throw new IOException("Error");
        }

        JsonObject json = retValue.body();
        // The model response must hold a current_firmware_release object with a string uid;
        // otherwise an unchecked exception escapes, which the IOException handlers do not catch.
        String currentFirmwareRelease = json.getAsJsonObject("current_firmware_release").get("uid").getAsString();
        retValue = ws.fetchRadiusReleases().execute();
        if(!retValue.isSuccessful()){
            EventBus.getDefault().post(new WebFailureEvent("Failure to Communicate with Server"));
            throw new IOException("Error");
        }

        json = retValue.body();
        JsonArray versions = json.getAsJsonArray("node_firmware_releases");
        // Example: if the current uid is "b" and the list holds releases "a" and "b", then "a"
        // gets published=false and "b" gets published=true.
        for(int idx = 0; idx < versions.size(); idx++){
            JsonObject release = versions.get(idx).getAsJsonObject();
            String uid = release.get("uid").getAsString();
            // JsonObject.add replaces any "published" member the server already sent.
            release.add("published", new JsonPrimitive(currentFirmwareRelease.equals(uid)));
        }
        // Returns the fetched release-list object itself, now carrying the added flags.
        return json;
    }

    /**
     * Returns immediately; on success a FirmwareReleasesDownloadEvent tagged COLOR_MUSE is posted
     * from the handler thread.
     */
    public void downloadColorMuseFirwmareReleaseAsync(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject results = downloadColorMuseFirmwareReleases();
                    EventBus.getDefault().post(new FirmwareReleasesDownloadEvent(results, BlueGeckoController.Devices.COLOR_MUSE));
                } catch (IOException e) {
                    EventBus.getDefault().post(new WebFailureEvent("Failure to Download Firmware Releases"));
                }
            }
        });
    }

    /**
     * Same two-step flow as downloadColorMuseFirmwareReleases, against the Therma 2 endpoints of
     * WebService.
     */
    public JsonObject downloadThermaFirmwareReleases() throws IOException {
        Retrofit r = new Retrofit.Builder()
                .baseUrl("https://firmware.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebService ws = r.create(WebService.class);

        Response<JsonObject> retValue = ws.fetchTherma2FirmwareLine().execute();
        if(!retValue.isSuccessful()){
            EventBus.getDefault().post(new WebFailureEvent("Failure to Communicate with Server"));
            throw new IOException("Error");
        }

        JsonObject json = retValue.body();
        String currentFirmwareRelease = json.getAsJsonObject("current_firmware_release").get("uid").getAsString();
        retValue = ws.fetchTherma2Releases().execute();
        if(!retValue.isSuccessful()){
            EventBus.getDefault().post(new WebFailureEvent("Failure to Communicate with Server"));
            throw new IOException("Error");
        }

        json = retValue.body();
        JsonArray versions = json.getAsJsonArray("node_firmware_releases");
        for(int idx = 0; idx < versions.size(); idx++){
            JsonObject release = versions.get(idx).getAsJsonObject();
            String uid = release.get("uid").getAsString();
            release.add("published", new JsonPrimitive(currentFirmwareRelease.equals(uid)));
        }
        return json;
    }

    /**
     * Any value other than the two device constants is ignored, and no event is posted.
     */
    public void downloadFirmwareReleases(int type){
        switch (type){
            case BlueGeckoController.Devices.COLOR_MUSE:
                downloadColorMuseFirwmareReleaseAsync();
                break;
            case BlueGeckoController.Devices.THERMA_2:
                downloadThermaFirmwareReleasesAsync();
                break;
        }
    }

    /**
     * Runs on the same queue as the release-list fetches, so a download waits behind any fetch
     * posted before it.
     */
    public void downloadFirmwareBytes(final String _url){
        enqueueAction(new Runnable() {
            @Override
            public void run() {
                // Retrofit requires a base URL; because downloadFile uses @Url, an absolute _url
                // replaces it, while a relative one resolves against it.
                String baseUrl = "https://example.com";
                Retrofit r = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                WebService ws = r.create(WebService.class);
                Call<ResponseBody> call = ws.downloadFile(_url);
                try {
                    Response<ResponseBody> response = call.execute();
                    if(!response.isSuccessful()){
                        throw new IOException("Error");
                    }
                    // bytes() reads the whole body into memory and closes it.
                    byte[] bytes = response.body().bytes();
                    // The event carries _url so subscribers can match the bytes to the request
                    // they made.
                    EventBus.getDefault().post(new FirmwareDownloadCompleteEvent(_url, bytes));
                } catch (IOException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new WebFailureEvent("Failure to Download Firmware"));
                }
            }
        });
    }

    private void enqueueAction(Runnable r){
        mHandler.post(r);
    }

    /**
     * Same as the color-muse wrapper, except that results are tagged THERMA_2 and failures also
     * print a stack trace.
     */
    public void downloadThermaFirmwareReleasesAsync() {
        enqueueAction(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject results = downloadThermaFirmwareReleases();
                    EventBus.getDefault().post(new FirmwareReleasesDownloadEvent(results, BlueGeckoController.Devices.THERMA_2));
                } catch (IOException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new WebFailureEvent("Failure to Download Firmware Releases"));
                }
            }
        });
    }
}
