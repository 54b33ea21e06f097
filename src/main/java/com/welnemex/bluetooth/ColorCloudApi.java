/*
 * Retrofit declarations and static helpers for the device cloud. Each helper builds a fresh
 * Retrofit client with a converter suited to its payload: Gson for the alignment JSON and protobuf
 * for device records. The two download helpers enqueue their call and route the outcome to a
 * download or error listener, while the model-package helpers return the Call or the response
 * headers to the caller. The device-record fetch reads its token from ApiCredentials, which
 * ConnectionManager sets in onBind, so binding has to happen first.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonObject;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ColorCloudApi {
    /**
     * The token is a static field shared by every caller and stays null until it is set.
     */
    final class ApiCredentials {
        public static String authToken;
    }

    /**
     * The token is sent as the VI-Auth-Token header and the serial as a query parameter.
     * ProtoConverterFactory parses the body into a ChromaDevice message.
     */
    @GET("b2/ext_api/v1/chroma_device")
    @retrofit2.http.Headers("Content-Type: application/x-protobuf")
    Call<InternalChromaDeviceMessage.ChromaDevice> fetchChromaDevice(@Header("VI-Auth-Token") String authToken, @Query("serial") String serial);

    @GET("{file}")
    @Streaming
    Call<ResponseBody> downloadFile(@Path("file") String file);

    /**
     * encoded = true lets slashes pass unescaped, so the caller can supply a path with several
     * segments.
     */
    @HEAD("{fileWithPath}")
    Call<Void> headFile(@Path(value = "fileWithPath", encoded = true) String file);

    @GET("s3/device-assets.example/muse_alignment_ann/{batch}.json")
    Call<JsonObject> getAlignmentBatch(@Path("batch") String batch);

    /**
     * A non-2xx status, a null body and a transport failure each produce a NetworkException with
     * ALIGNMENT_DOWNLOAD_FAILED. errorListener may be null, but listener must not be, because it
     * is called without a check on success.
     */
    static void downloadAlignmentBatch(String batch, final OnDownloadListener<AlignmentUnification> listener, final OnErrorListener<NetworkException> errorListener) {
        Retrofit client = new Retrofit.Builder()
                .baseUrl("https://cdn.device-cloud.example/")
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // On Android, Retrofit runs these callbacks on the main thread by default.
        client.create(ColorCloudApi.class).getAlignmentBatch(batch).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    if (errorListener != null) {
                        errorListener.onError(new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "non 200 response"));
                    }
                    return;
                }
                JsonObject json = response.body();
                if (json == null) {
                    if (errorListener != null) {
                        errorListener.onError(new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "unexpected response body"));
                    }
                    return;
                }
                listener.onDownloadSuccess(new AlignmentUnification(batch, response.body()));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (errorListener != null) {
                    errorListener.onError(new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "network failure"));
                }
            }
        });
    }

    /**
     * A 404 becomes a CalibrationException carrying the serial, a 401 becomes VariableException
     * code 9004, and any other non-2xx status or a transport failure becomes a NetworkException
     * with DOWNLOAD_CALIBRATION_FAILED. If building ChromaModuleInfo throws DeviceBatchException
     * or CalibrationException, the exception goes to errorListener. errorListener is called
     * without a null check, so it is required.
     */
    static void downloadChromaDevice(String serial, final OnDownloadListener<ChromaModuleInfo> listener, final OnErrorListener errorListener) {
        Retrofit client = new Retrofit.Builder()
                .baseUrl("https://cdn.device-cloud.example/")
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(ProtoConverterFactory.create())
                .build();
        ColorCloudApi api = client.create(ColorCloudApi.class);
        api.fetchChromaDevice(ApiCredentials.authToken, serial).enqueue(new Callback<InternalChromaDeviceMessage.ChromaDevice>() {
            @Override
            public void onResponse(Call<InternalChromaDeviceMessage.ChromaDevice> call, Response<InternalChromaDeviceMessage.ChromaDevice> response) {
                if (!response.isSuccessful()) {
                    if (response.code() == 404) {
                        errorListener.onError(new CalibrationException(serial));
                        return;
                    }
                    if (response.code() == 401) {
                        errorListener.onError(new VariableException(9004, "access revoked"));
                        return;
                    }
                    errorListener.onError(new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "Device calibration fetch from web failed"));
                    return;
                }
                try {
                    listener.onDownloadSuccess(new ChromaModuleInfo(response.body()));
                } catch (DeviceBatchException | CalibrationException e) {
                    errorListener.onError(e);
                }
            }

            @Override
            public void onFailure(Call<InternalChromaDeviceMessage.ChromaDevice> call, Throwable t) {
                errorListener.onError(new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "Device calibration fetch from web failed"));
            }
        });
    }

    /**
     * Returns an unexecuted Call, which the caller must execute or enqueue. The file name is the
     * batch plus ".zip", so batch "B7" requests "B7.zip" relative to the base path. The base URL
     * ends in a slash, which Retrofit needs in order to resolve the relative name under it. The
     * connect timeout is 10 minutes.
     */
    static Call<ResponseBody> fetchModelPackage(String batch) {
        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(
                        URI.create("https://cdn.device-cloud.example/s3/device-assets.example/spectro_one/model_packages/zips/android/")
                ))
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ColorCloudApi.class).downloadFile(String.format("%s.zip", batch));
    }

    /**
     * Runs a synchronous HEAD via execute, so it cannot be called on the Android main thread.
     * Headers are returned whatever the status code, and an IOException yields null. No converter
     * is needed because the response body is Void.
     */
    static Headers fetchModelPackageHeaders(String batch) {
        try {
            return new Retrofit.Builder()
                    .baseUrl(HttpUrl.get(URI.create("https://cdn.device-cloud.example/")))
                    .build().create(ColorCloudApi.class)
                    .headFile(String.format("s3/device-assets.example/spectro_one/model_packages/zips/android/%s.zip", batch)).execute().headers();
        } catch (IOException e) {
            return null;
        }
    }
}
