/*
 * Declares the search service's HTTP endpoints as a Retrofit interface, along with three static
 * helpers that each build their own Retrofit client for a single purpose. The annotated methods
 * send JSON POSTs or GETs carrying a session token and a subscription id as headers, and return a
 * Call that the caller must execute or enqueue on a Retrofit instance it built itself.
 * downloadProductDb only returns an unstarted Call, while ping and fetchProductsUpdatedAt enqueue
 * at once and report through listeners on Retrofit's callback executor. Each helper call creates a
 * fresh client with its own base URL and timeouts, so no connection state is shared between them.
 */
package com.welnemex.search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.Configuration;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.IsoDateFormat;
import com.welnemex.util.OnDownloadListener;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

interface SearchApi {

    @GET("{file}")
    @Streaming
    Call<ResponseBody> downloadFile(@Path("file") String file);

    /**
     * Sends no body, only the two identifying headers, and returns the count reply as a raw
     * JsonObject.
     */
    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("v2/count")
    Call<JsonObject> count(@Header("Session-Token") String sessionToken,
                           @Header("CAS_SUB_ID") long casSubId);

    /**
     * The query map is serialized to JSON by the Gson converter, and unlike the other endpoints
     * the reply is a JSON array.
     */
    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("v2/products")
    Call<JsonArray> getProducts(@Header("Session-Token") String sessionToken,
                                @Header("CAS_SUB_ID") long casSubId,
                                @Body HashMap<String, Object> query);

    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("v2/filters3")
    Call<JsonObject> getFilters(@Header("Session-Token") String sessionToken,
                                @Header("CAS_SUB_ID") long casSubId,
                                @Body Map<String, Object> query);

    /**
     * Takes a map of strings as the JSON body and returns a single product object.
     */
    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("v2/product")
    Call<JsonObject> getProduct(@Header("Session-Token") String sessionToken,
                                @Header("CAS_SUB_ID") long casSubId,
                                @Body HashMap<String, String> body);

    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("v2/filters3/inspirations")
    Call<JsonObject> getInspirations(@Header("Session-Token") String sessionToken,
                                     @Header("CAS_SUB_ID") long casSubId,
                                     @Body Map<String, Object> query);

    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    @POST("v2/search2")
    Call<JsonObject> search(@Header("Session-Token") String sessionToken,
                            @Header("CAS_SUB_ID") long casSubId,
                            @Body Map<String, Object> query);

    /**
     * Builds a new client on every call with a 60-second read/write timeout and a ten-minute
     * connect timeout, and returns the download Call without starting it.
     */
    static Call<ResponseBody> downloadProductDb(Configuration config) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HttpUrl.get(URI.create("https://api.palette.example/s3/assets.palette.example/product-db-zips/v1/")))
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The package id is put into the file name, so an id of 12 gives "vp-dbs-12.zip", which is
        // appended to the base path.
        String filename = String.format("vp-dbs-%d.zip", config.getPackageId());
        return retrofit.create(SearchApi.class).downloadFile(filename);
    }

    static void ping(OnDownloadListener<Void> downloadListener, OnErrorListener<NetworkException> errorListener) {
        // The empty path segment after "ss" makes the base URL end with "/", which Retrofit
        // requires; relative paths such as "v2/status" then resolve under it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(new HttpUrl.Builder()
                        .scheme("https")
                        .host("api.palette.example")
                        .addPathSegment("ss")
                        .addPathSegment("")
                        .build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Any 2xx reply counts as the server being up and the body is not read; a non-2xx reply
        // and a transport failure produce the same error.
        retrofit.create(SearchApi.class).getStatus().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    downloadListener.onDownloadSuccess(null);
                } else {
                    errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to ping server"));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to ping server"));
            }
        });
    }

    /**
     * A GET that sends only the two headers; fetchProductsUpdatedAt reads its products_updated_at
     * field.
     */
    @GET("v2/download2_status")
    @Headers({
            "Content-Type: application/json;charset=utf-8",
            "Accept: application/json"
    })
    Call<JsonObject> getDownloadStatus(@Header("Session-Token") String sessionToken,
                                       @Header("CAS_SUB_ID") long casSubId);

    /**
     * Carries no headers or body, so ping can check the server without a session.
     */
    @GET("v2/status")
    Call<JsonObject> getStatus();

    /**
     * Looks up when products were last updated. The listener is called only when the reply is 2xx,
     * has a body and holds a parsable products_updated_at; every other outcome is logged and
     * reported to the error listener as NetworkException 9004.
     */
    static void fetchProductsUpdatedAt(String sessionToken, long casSubscriptionId, OnDownloadListener<Date> onDownloadListener,
                                       OnErrorListener<NetworkException> errorListener) {

        // Uses 10-second timeouts for all three phases, shorter than ping's 60 seconds, so a slow
        // server fails fast here.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(new HttpUrl.Builder()
                        .scheme("https")
                        .host("api.palette.example")
                        .addPathSegment("ss")
                        .addPathSegment("")
                        .build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        SearchApi api = retrofit.create(SearchApi.class);

        api.getDownloadStatus(sessionToken, casSubscriptionId).enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("PaletteKit", "onFailure ", t);
                errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to fetch products update time"));
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // The status code is logged for every response, including error responses, before
                // success is checked.
                Log.d("PaletteKit", "onResponse " + response.code());
                if (response.isSuccessful()) {

                    JsonObject object = response.body();

                    if (object != null) {

                        try {
                            // A missing key makes get return null and getAsString throw, and a
                            // JSON null or bad date also throws; each of these is caught here.
                            String dateString = object.get("products_updated_at").getAsString();
                            onDownloadListener.onDownloadSuccess(new IsoDateFormat().parse(dateString));
                            // Returning here keeps the shared error call at the end from also
                            // running after a success.
                            return;
                        } catch (Exception e) {
                            // a missing or unparsable date is reported below
                        }
                    }
                }
                // Reached for a non-2xx status, an empty body, or a date that could not be read.
                errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to fetch products update time"));
            }
        });
    }
}
