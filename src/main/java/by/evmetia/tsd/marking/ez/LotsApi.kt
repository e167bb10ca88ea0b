/*
 * Runs one authenticated request to the marking service behind a modal progress dialog and hands
 * the outcome to a listener. executeLotsInfo stores the request and listener in fields, then
 * starts the Executor. Across the Executor hooks, onPreExecute shows the dialog, doInBackground
 * picks a request by which field is set, and onPostExecute dismisses the dialog and passes on the
 * stored result. Each request first authenticates with the stored credentials and then uses the
 * returned token. Failures are not thrown but returned as ErrorResponse values, so the listener
 * gets a response body, an ErrorResponse or null.
 */
package by.evmetia.tsd.marking.ez

import android.content.Context

import by.ellazo.marking.ez.api.Api
import by.ellazo.marking.ez.api.Service
import by.ellazo.marking.ez.api.model.AggregateRequest
import by.ellazo.marking.ez.api.model.AuthResponse
import by.ellazo.marking.ez.api.model.ErrorResponse
import by.ellazo.marking.ez.api.model.LotsRequest
import by.brivenor.async.Executor
import by.evmetia.tsd.R
import by.evmetia.tsd.global.Preferences
import by.evmetia.tsd.ui.obmen.lsfusion.ProcessDialog

import java.io.IOException

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class LotsApi(
    private val context: Context,
    private var username: String?,
    private var password: String?
) : Executor() {

    private val logger: Logger = by.evmetia.tsd.global.Logger.getLogger(LotsApi::class.java)

    private var listener: OnResponseListener? = null
    private var dialog: ProcessDialog? = null
    /**
     * Result of the last doInBackground run, read by onPostExecute; it may hold a body, an
     * ErrorResponse or null.
     */
    private var response: Any? = null
    private var aggregateRequest: AggregateRequest? = null
    /**
     * Whichever of these two fields is non-null decides which call doInBackground makes, and
     * lotsRequest wins when both are set; neither is ever cleared.
     */
    private var lotsRequest: LotsRequest? = null

    /**
     * Слушатель результата запроса.
     */
    fun interface OnResponseListener {
        /**
         * Receives a body, an ErrorResponse, or null when a successful call had no body or no
         * request field was set.
         */
        fun OnResponse(response: Any?)
    }

    override fun onPreExecute() {
        dialog = ProcessDialog(context, R.string.query)
        dialog!!.show()
        // Making the dialog non-cancelable keeps the user from dismissing it while the request
        // runs.
        dialog!!.setCancelable(false)
        super.onPreExecute()
    }

    override fun onPostExecute(result: Boolean) {
        // dialog!! expects onPreExecute to have run on this instance; the result flag is ignored
        // and the stored response goes to the listener if one is set.
        dialog!!.dismiss()
        listener?.OnResponse(response)
    }

    /**
     * Sends aggregateRequest with the token: a success yields the body, a 4xx yields an
     * ErrorResponse read from the error JSON, and any other status yields the call's own code and
     * message.
     */
    private fun aggregateInfo(api: Api, token: String?): Any? {
        return try {
            val aggregate =
                api.aggregateInfo(token, aggregateRequest).execute()
            logger.info("response.isSuccessful(): ${aggregate.isSuccessful()}, $aggregate")
            if (aggregate.isSuccessful()) {
                aggregate.body()
            } else if (aggregate.code() in (400..499)) {
                val error = aggregate.errorBody()
                // Expects every 4xx response to carry an error body.
                val json = error!!.string()
                val obj = JSONObject(json)
                val code = obj.getInt("error")
                val message = obj.getString("message")
                ErrorResponse(code, message)
            } else {
                ErrorResponse(aggregate.code(), aggregate.message())
            }
        } catch (e: IOException) {
            logger.info(e.message)
            // With no status code available, the exception's hashCode fills the code slot of
            // ErrorResponse.
            ErrorResponse(e.hashCode(), e.message)
        } catch (e: JSONException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        }
    }

    /**
     * Sends the stored username and password; a successful body is expected to be an AuthResponse
     * whose token the two request methods pass on.
     */
    private fun auth(api: Api): Any? {
        return try {
            val call = api.auth(username, password, true).execute()
            logger.info("response.isSuccessful(): ${call.isSuccessful()}, $call")
            if (call.isSuccessful()) {
                call.body()
            } else if (call.code() in (400..499)) {
                val error = call.errorBody()
                val json = error!!.string()
                val obj = JSONObject(json)
                val code = obj.getInt("error")
                val message = obj.getString("message")
                ErrorResponse(code, message)
            } else {
                ErrorResponse(call.code(), call.message())
            }
        } catch (e: IOException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        } catch (e: JSONException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        }
    }

    /**
     * Sends lotsRequest with the token and maps success, 4xx and other statuses exactly as
     * aggregateInfo does.
     */
    private fun labels(api: Api, token: String?): Any? {
        return try {
            val response = api.labels(token, lotsRequest).execute()
            logger.info("response.isSuccessful(): ${response.isSuccessful()}, $response")
            if (response.isSuccessful()) {
                response.body()
            } else if (response.code() in (400..499)) {
                val error = response.errorBody()
                val json = error!!.string()
                val obj = JSONObject(json)
                val code = obj.getInt("error")
                val message = obj.getString("message")
                ErrorResponse(code, message)
            } else {
                ErrorResponse(response.code(), response.message())
            }
        } catch (e: IOException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        } catch (e: JSONException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        }
    }

    /**
     * Builds a Service from the configured URL and timeout, authenticates, then calls
     * aggregateInfo with the token.
     */
    private fun requestAggregateInfo(): Any? {
        return try {
            // A missing URL becomes an empty string; if Service then yields no api, the
            // IOException thrown next is caught below and returned as an ErrorResponse.
            val _endpointUrl = Preferences.marking.ez.url ?: ""
            val ez = Service(_endpointUrl, Preferences.marking.ez.timeout)
            val api = ez.api ?: throw IOException("bad url: $_endpointUrl")
            val responseAuth = auth(api)
            if (responseAuth is ErrorResponse) {
                logger.error(
                    String.format(
                        "responseAuth: code: %d, message: %s",
                        responseAuth.error,
                        responseAuth.message
                    )
                )
            }
            // Only an AuthResponse leads to the second call; an ErrorResponse or a null body from
            // auth is returned unchanged.
            val response = if (responseAuth is AuthResponse) {
                aggregateInfo(api, responseAuth.token)
            } else {
                responseAuth
            }
            response
        } catch (e: IOException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        } catch (e: JSONException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        }
    }

    /**
     * Follows the same sequence as requestAggregateInfo but ends in labels instead of
     * aggregateInfo.
     */
    private fun requestLotsInfo(): Any? {
        return try {
            val _endpointUrl = Preferences.marking.ez.url ?: ""
            val ez = Service(_endpointUrl, Preferences.marking.ez.timeout)
            val api = ez.api ?: throw IOException("bad url: $_endpointUrl")
            val responseAuth = auth(api)
            if (responseAuth is ErrorResponse) {
                logger.error(
                    String.format(
                        "responseAuth: code: %d, message: %s",
                        responseAuth.error,
                        responseAuth.message
                    )
                )
            }
            val response = if (responseAuth is AuthResponse) {
                labels(api, responseAuth.token)
            } else {
                responseAuth
            }
            response
        } catch (e: IOException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        } catch (e: JSONException) {
            logger.info(e.message)
            ErrorResponse(e.hashCode(), e.message)
        }
    }

    override fun doInBackground(): Boolean {
        // A new request replaces response; with neither request set, the previous value is kept,
        // which is null on the first run.
        response = when {
            lotsRequest != null -> {
                requestLotsInfo()
            }
            aggregateRequest != null -> {
                requestAggregateInfo()
            }
            else -> response
        }
        // Always returns true, so success or failure travels only in response.
        return true
    }

    /**
     * Запуск запроса информации по лотам.
     */
    fun executeLotsInfo(lotsRequest: LotsRequest, listener: OnResponseListener?) {
        // The fields must be set before execute, since doInBackground reads lotsRequest from the
        // field rather than taking arguments.
        this.lotsRequest = lotsRequest
        this.listener = listener
        super.execute()
    }
}
