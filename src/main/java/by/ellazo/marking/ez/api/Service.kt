/*
 * Builds a Retrofit client for the Api interface from a base URL and one timeout. It uses Gson for
 * JSON and an OkHttp client whose connect, read and write limits all take that timeout in
 * milliseconds.
 */
package by.ellazo.marking.ez.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Service(private val baseUrl: String, private val timeout: Int) {

    /**
     * Null when Retrofit rejects the base URL, so callers must check it before each call.
     */
    val api: Api? = createRetrifit()?.create(Api::class.java)

    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().run {
            connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            writeTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
            build()
        }
    }

    private fun createRetrifit(): Retrofit? {
        return try {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(createOkHttpClient())
                .build()
        } catch (ignore: java.lang.IllegalArgumentException) {
            null
        }
    }

}
