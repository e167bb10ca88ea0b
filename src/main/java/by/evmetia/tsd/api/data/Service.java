/*
 * Builds a Retrofit client for the Api interface on top of an OkHttp client whose connect, read
 * and write timeouts all use the same millisecond value. The constructor creates the Api
 * implementation once, and getApi hands it out.
 */
package by.evmetia.tsd.api.data;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class  Service
{
    int timeout;
    String baseUrl;
    Api api = null;
    OkHttpClient okHttpClient;

    public Service(String baseUrl, int timeout)
    {
        this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        this.baseUrl = baseUrl;
        this.timeout = timeout;

        // Retrofit rejects a malformed base URL with IllegalArgumentException, and createRetrifit
        // turns that into null; api then stays null and the constructor does not throw.
        Retrofit retrofit = createRetrifit();
        if (retrofit != null) {
            api = retrofit.create(Api.class);
        }
    }

    private Retrofit createRetrifit()
    {
        try
        {
            return new Retrofit
                    .Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
        } catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Returns null when the base URL was rejected, so callers must check the result before use.
     */
    public Api getApi()
    {
        return api;
    }
}
