/*
 * Retrofit interface for the firmware server: for each device model, one call fetches the model
 * record and one fetches its firmware-line release list, plus a raw file download by URL.
 */
package com.welnemex.therma.util;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface WebService {

    @GET("/api/node_models/Radius")
    Call<JsonObject> fetchRadiusFirmwareLine();

    @GET("/api/node_firmware_lines/050c99")
    Call<JsonObject> fetchRadiusReleases();

    @GET("/api/node_models/T2")
    Call<JsonObject> fetchTherma2FirmwareLine();

    @GET("/api/node_firmware_lines/4b895b")
    Call<JsonObject> fetchTherma2Releases();

    @GET
    Call<ResponseBody> downloadFile(@Url String url);


}
