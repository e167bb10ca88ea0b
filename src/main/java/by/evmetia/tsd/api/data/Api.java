/*
 * Declares the Retrofit sign-in endpoint: auth sends the login, the password and device details as
 * a URL-encoded form POST to the "auth" path, and its call yields the response body as a String.
 */
package by.evmetia.tsd.api.data;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface Api
{
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("auth")
    Call<String> auth(
            @Field("login") String login,
            @Field("password") String password,
            @Field("device_id") String deviceId,
            @Field("device_model") String deviceModel,
            @Field("application_version") String applicationVersion);
}
