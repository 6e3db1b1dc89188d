/*
 * The paths are relative, so Retrofit joins them to ApiClient's base URL. A request is sent only
 * when the caller executes or enqueues the returned Call. The reply stays an untyped JsonObject
 * that the caller must pick apart key by key.
 */
package com.apps.just4laughs.utils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The backend's calls: each posts a JSON object and is answered by one.
 */
public interface ApiInterface {

    @POST("appInit")
    Call<JsonObject> appInit(@Body JsonObject body);

    @POST("getOtp")
    Call<JsonObject> getOtp(@Body JsonObject body);

    @POST("accountInit")
    Call<JsonObject> accountInit(@Body JsonObject body);

    @POST("requestAppData")
    Call<JsonObject> requestAppData(@Body JsonObject body);

    @POST("getPacks")
    Call<JsonObject> getPacks(@Body JsonObject body);

    @POST("initiateTransaction")
    Call<JsonObject> initiateTransaction(@Body JsonObject body);

    @POST("completePayment")
    Call<JsonObject> completePayment(@Body JsonObject body);

    @POST("checkBalance")
    Call<JsonObject> checkBalance(@Body JsonObject body);

    @POST("submitCallError")
    Call<JsonObject> submitCallError(@Body JsonObject body);

    @POST("contactUs")
    Call<JsonObject> contactUs(@Body JsonObject body);
}
