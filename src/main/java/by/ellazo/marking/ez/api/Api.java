/*
 * Declares three Retrofit endpoints. One is a form-encoded auth call taking a username, a password
 * and an agreement flag, and the other two send a token header with a JSON body. aggregateInfo
 * expects a JSON array and returns it as List<Aggregate>, while labels posts to v2/labels and
 * returns LotsResponse.
 */
package by.ellazo.marking.ez.api;

import by.ellazo.marking.ez.api.model.Aggregate;
import by.ellazo.marking.ez.api.model.AggregateRequest;
import by.ellazo.marking.ez.api.model.AuthResponse;
import by.ellazo.marking.ez.api.model.LotsRequest;
import by.ellazo.marking.ez.api.model.LotsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface Api {
   @POST("labels/aggregateInfo")
   @Headers({"Content-Type: application/json; charset=utf-8"})
   Call<List<Aggregate>> aggregateInfo(@Header("token") String token, @Body AggregateRequest request);

   @FormUrlEncoded
   @POST("auth")
   @Headers({"Content-Type: application/x-www-form-urlencoded"})
   Call<AuthResponse> auth(@Field("username") String username, @Field("password") String password, @Field("is_rules_agree") boolean isRulesAgree);

   @POST("v2/labels")
   @Headers({"Content-Type: application/json; charset=utf-8"})
   Call<LotsResponse> labels(@Header("token") String token, @Body LotsRequest request);
}
