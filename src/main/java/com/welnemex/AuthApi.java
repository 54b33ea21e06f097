/*
 * Exchanges a developer token for account credentials: authorize posts the token as a JSON body,
 * with the key token in the CAST header, and returns the parsed JSON reply, turning the failures
 * it catches into a NetworkException.
 */
package com.welnemex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface AuthApi {
    HttpUrl baseUrl = new HttpUrl.Builder()
            .scheme("https")
            .host("auth.service.example")
            .build();


    @POST("cas/sdk/auth")
    Call<JsonObject> postAuthorization(@Header("CAST") String keyToken, @Body JsonObject token);

    /**
     * Blocks the calling thread on execute(), so on Android it has to run off the main thread. A
     * new client with 30-second timeouts is built on every call.
     */
    static JsonObject authorize(String keyToken, String token) throws NetworkException {
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        JsonObject json = new JsonObject();
        json.addProperty("token", token);

        AuthApi api = retrofit.create(AuthApi.class);

        try {
            Response<JsonObject> res = api.postAuthorization(keyToken, json).execute();

            // A non-2xx reply is read through the same Gson converter, and its message member
            // becomes a NetworkException with code -1.
            if (!res.isSuccessful()) {
                Converter<ResponseBody, JsonObject> converter =
                        retrofit.responseBodyConverter(JsonObject.class, new Annotation[0]);
                JsonObject error = converter.convert(res.errorBody());

                throw new NetworkException(-1, error.get("message").getAsString());
            }

            return res.body();
        } catch (IOException e) {
            // Transport failures such as timeouts map to code 9004. The Variable initialization
            // task treats any NetworkException as a reason to fall back to cached credentials.
            throw new NetworkException(9004, " network failure");
        }
    }
}
