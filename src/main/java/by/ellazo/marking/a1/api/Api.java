/*
 * Declares a Retrofit endpoint that POSTs a LotsRequest as JSON to api/check-code, puts the
 * caller's authorization and UID strings in headers, and maps the reply to LotsResponse.
 */
package by.ellazo.marking.a1.api;

import by.ellazo.marking.a1.api.model.LotsRequest;
import by.ellazo.marking.a1.api.model.LotsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface Api {
   @POST("api/check-code")
   @Headers({"Content-Type: application/json; charset=utf-8"})
   Call<LotsResponse> check_code(@Header("Authorization") String authorization, @Header("UID") String uid, @Body LotsRequest request);
}
