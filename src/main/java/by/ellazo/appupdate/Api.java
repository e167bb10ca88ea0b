/*
 * Declares a Retrofit endpoint that POSTs to version, sends device and path as URL query
 * parameters and maps the JSON reply to VersionResponse.
 */
package by.ellazo.appupdate;

import by.ellazo.appupdate.model.VersionResponse;

import retrofit2.Call;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface Api {
   @POST("version")
   @Headers({"Content-Type: application/json; charset=utf-8"})
   Call<VersionResponse> version(@Query("device") String device, @Query("path") String path);
}
