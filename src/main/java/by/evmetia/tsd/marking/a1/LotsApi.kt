/*
 * Sends a lots check request to the A1 marking service in the background while a non-cancelable
 * progress dialog is shown, then hands the result to a listener. execute(listener) stores the
 * listener before starting. onPreExecute shows the dialog, doInBackground stores requestLotsInfo's
 * result in response, and onPostExecute dismisses the dialog and passes response on. The result is
 * either the successful response body or an ErrorResponse, so callers must check its type.
 */
package by.evmetia.tsd.marking.a1

import android.content.Context
import by.ellazo.marking.a1.api.Service
import by.ellazo.marking.a1.api.model.ErrorResponse
import by.ellazo.marking.a1.api.model.LotsRequest
import by.brivenor.async.Executor
import by.evmetia.tsd.R
import by.evmetia.tsd.global.Preferences
import by.evmetia.tsd.global.helpers.Helpers
import by.evmetia.tsd.ui.obmen.lsfusion.ProcessDialog
import okhttp3.Credentials
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class LotsApi(private val context: Context, private val username: String?, private val password: String?, uid: String?, private val lotsRequest: LotsRequest) : Executor() {

    private val logger = by.evmetia.tsd.global.Logger.getLogger(LotsApi::class.java)

    private var uid: String? = null
    private var listener: OnResponseListener? = null
    private var response: Any? = null

    private var dialog: ProcessDialog? = null

    fun interface OnResponseListener {
        fun OnResponse(response: Any?)
    }

    /**
     * A null or empty uid is replaced by the device ID before any request is made.
     */
    init {
        this.uid = uid

        if (this.uid.isNullOrEmpty()) this.uid = Helpers.getInstance().deviceHelper.DEVICE_ID
    }

    override fun onPostExecute(result: Boolean) {
        dialog!!.dismiss()

        listener?.OnResponse(response)
    }

    private fun requestLotsInfo(): Any? {
        try {
            val a1 = Preferences.marking.a1
            val service = Service(a1.url, a1.timeout)
            val api = service.api

            if (api == null) {
                return ErrorResponse(0, service.errorString, null)
            }

            val response = api.check_code(Credentials.basic(username.toString(), password.toString()), uid, lotsRequest ).execute()

            logger.info("response.isSuccessful(): ${response.isSuccessful}, $response")

            if (response.isSuccessful) {
                return response.body()
            }

            // Client errors carry a JSON body with status, error and path fields; a missing field
            // throws JSONException, which is caught below.
            if (response.code() in 400..499) {
                val error = response.errorBody()!!.string()
                val jsonObject = JSONObject(error)
                val code = jsonObject.getInt("status")
                val message = jsonObject.getString("error")
                val details = jsonObject.getString("path")

                return ErrorResponse(code, message, details)
            }

            // Other failures use the HTTP code and reason phrase.
            return ErrorResponse(response.code(), response.message(), null)
        } catch (e: IOException) {
            // Exceptions have no status code, so the exception's hash code fills that slot.
            return ErrorResponse(e.hashCode(), e.message, null)
        } catch (e: JSONException) {
            return ErrorResponse(e.hashCode(), e.message, null)
        }
    }

    /**
     * Always returns true; failures travel in response, not in this result.
     */
    override fun doInBackground(): Boolean {
        response = requestLotsInfo()

        return true
    }

    fun execute(listener: OnResponseListener?) {
        this.listener = listener
        execute()
    }

    override fun onPreExecute() {
        dialog = ProcessDialog(context, R.string.query)
        dialog!!.show()
        dialog!!.setCancelable(false)

        super.onPreExecute()
    }
}
