/*
 * Creates the check-code API proxy once, when the object is constructed, from a base URL and a
 * timeout in milliseconds. The OkHttp client uses that timeout for connecting, reading and
 * writing, and Gson handles JSON. A build failure leaves api null and stores the exception's
 * message in errorString, so getApi can return null.
 */
package by.ellazo.marking.a1.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Service {
   Api api = null;
   String baseUrl;
   public String errorString;
   int timeout;

   public Service(String baseUrl, int timeout) {
      this.baseUrl = baseUrl;
      this.timeout = timeout;
      Retrofit retrofit = this.createRetrifit();
      if (retrofit != null) {
         this.api = retrofit.create(Api.class);
      }

   }

   private OkHttpClient createOkHttpClient() {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      // The timeout is widened to long and read as milliseconds, so a value of 30000 allows thirty
      // seconds per phase.
      long connectTimeout = this.timeout;
      TimeUnit unit = TimeUnit.MILLISECONDS;
      builder.connectTimeout(connectTimeout, unit);
      builder.readTimeout(this.timeout, unit);
      builder.writeTimeout(this.timeout, unit);
      return builder.build();
   }

   private Retrofit createRetrifit() {
      Retrofit retrofit;
      try {
         // An invalid, null or slash-less base URL makes Retrofit throw in this chain, and the
         // handler below reports it through errorString instead of rethrowing.
         retrofit = (new Retrofit.Builder()).baseUrl(this.baseUrl).addConverterFactory(GsonConverterFactory.create()).client(this.createOkHttpClient()).build();
      } catch (Exception e) {
         this.errorString = e.getMessage();
         return null;
      }

      return retrofit;
   }

   public Api getApi() {
      return this.api;
   }
}
