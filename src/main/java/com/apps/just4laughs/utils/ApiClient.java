/*
 * Builds one Retrofit instance with a Gson converter on first use, then creates a new ApiInterface
 * proxy from it on every getApiService call.
 */
package com.apps.just4laughs.utils;

import com.apps.just4laughs.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the backend, whose address is the api_base_url setting.
 */
public class ApiClient {

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        if (retrofit == null) {
            // The base URL is read only once per process, and Retrofit rejects a base URL that
            // does not end in "/".
            retrofit = new Retrofit.Builder()
                    .baseUrl(MyAppContext.getInstance().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static ApiInterface getApiService() {
        return getClient().create(ApiInterface.class);
    }
}
