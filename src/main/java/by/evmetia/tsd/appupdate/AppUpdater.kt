/*
 * Checks an update server for a newer build and, if the user agrees, opens the APK download in a
 * browser. checkUpdate calls checkVersion, which runs requestVersion on an IO coroutine and hands
 * the reply to a callback on the main thread. The callback updates a banner on MainActivity and
 * offers a dialog, whose positive button leads to installLatestApk. That step clears matching
 * files from Downloads, then opens the download URL. The server, device ID and path are read once,
 * when the instance is built.
 */
package by.evmetia.tsd.appupdate

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat

import by.ellazo.appupdate.Service
import by.ellazo.appupdate.model.ErrorResponse
import by.ellazo.appupdate.model.VersionResponse
import by.evmetia.tsd.R
import by.evmetia.tsd.global.App
import by.evmetia.tsd.global.Preferences
import by.evmetia.tsd.global.helpers.Helpers
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog
import by.evmetia.tsd.ui.global.extentions.DialogExtentions
import by.evmetia.tsd.ui.main.MainActivity

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.log4j.Logger
import org.json.JSONException
import org.json.JSONObject

class AppUpdater(
    private val context: Context
) {
    private var logger: Logger = by.evmetia.tsd.global.Logger.getLogger(AppUpdater::class.java)
    // The setting holds the bare host, as the FTP update uses it; an "http://" before it is dropped,
    // as uploadFiles does.
    private var baseUrl = "http://" + Preferences.update.server.removePrefix("http://") + ":8119"
    /**
     * Read at construction, so later preference changes need a new AppUpdater.
     */
    private var device = Helpers.getInstance().deviceHelper.DEVICE_ID
    private var path = Preferences.update.dir

    /**
     * With autoInstall true the check runs quietly: no progress dialog, no "latest" or error
     * dialog, and the install question only if suggestInstall is set.
     */
    fun checkUpdate(autoInstall: Boolean) {
        checkVersion(autoInstall) {
            if (it is VersionResponse) {
                val textView = MainActivity.getInstance().findViewById<TextView>(R.id.updateAvailable)
                // Hidden first, so an old notice goes away when the reply is not newer.
                textView.visibility = View.GONE
                // version code of this build
                if ((it.versionCode ?: 0L) > 1204650000L) {
                    textView.text = HtmlCompat.fromHtml(
                        App.instance.getString(R.string.update_available, it.versionName), 0)
                    textView.visibility = View.VISIBLE
                    if (!autoInstall || Preferences.update.suggestInstall) {
                        Preferences.alertUpdate = true
                        DialogExtentions.questionWhich(
                            context, R.string.check_update,
                            App.instance.getString(R.string.update_question, it.versionName),
                            DialogExtentions.OnClickWhichListener { _, which ->
                                when (which) {
                                    DialogInterface.BUTTON_POSITIVE -> installLatestApk()
                                }
                            }
                        )
                    }
                }
                else if (!autoInstall) DialogExtentions.alert(context, R.string.check_update, R.string.update_latest)
            }
            else if (it is ErrorResponse && !autoInstall) DialogExtentions.error(context, R.string.check_update, it.message)
        }
    }

    /**
     * The listener gets the reply body (possibly null), or an ErrorResponse.
     */
    private fun checkVersion(autoInstall: Boolean, listener: (response: Any?) -> Unit) {
        val progressDialog: LoadingDialog? = if (!autoInstall) LoadingDialog(context).also {
            it.setText(R.string.check_update)
            it.show()
        } else null
        CoroutineScope(Dispatchers.IO).launch {
            val response = requestVersion()
            // Back on Main, because the dialog and views must be touched from the UI thread.
            launch(Dispatchers.Main) {
                progressDialog?.dismiss()
                listener(response)
            }
        }
    }

    private fun installLatestApk() {
        clearDownloadsFolder()
        try {
            isBrowserAvailable()
            val apkUrl = "${baseUrl}/download?device=${device}&path=${path}"
            logger.info("apk url: $apkUrl")
            // The browser performs the download; if no app handles the intent,
            // ActivityNotFoundException leads to the browser-not-found error.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
            MainActivity.getInstance().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            DialogExtentions.error(context, R.string.browser_not_found)
        } catch (e: Exception) {
            DialogExtentions.error(context, R.string.warning, e.message)
        }
    }

    /**
     * A successful reply returns its body. A 4xx reply is parsed as JSON with "error" and
     * "message" fields. Any other status becomes an ErrorResponse with the HTTP code and message.
     */
    private fun requestVersion(): Any? {
        try {
            // An address Retrofit cannot take (e.g. no server set) leaves no api: that is an error too.
            val service = Service(baseUrl, 30000)
            val api = service.getApi() ?: return ErrorResponse(0, service.errorString)
            val call = api.version(device, path)
            val response = call!!.execute()
            logger.info("response.isSuccessful(): ${response.isSuccessful}, $response")
            if (response.isSuccessful)
                return response.body()
            if (response.code() in 400..499) {
                val jObjError = JSONObject(response.errorBody()!!.string())
                logger.error(jObjError.getString("message"))
                return ErrorResponse(jObjError.getInt("error"), jObjError.getString("message"))
            }
            logger.error(response.message())
            return ErrorResponse(response.code(), response.message())
        } catch (e: IOException) {
            logger.error(e.message)
            return ErrorResponse(e.hashCode(), e.message)
        } catch (e: JSONException) {
            logger.error(e.message)
            return ErrorResponse(e.hashCode(), e.message)
        }
    }

    /**
     * Looks up MediaStore entries whose display name starts with either prefix and deletes each
     * one. A failed delete is logged and the loop goes on; any other failure is logged and ends
     * the method.
     */
    fun clearDownloadsFolder() {
        try {
            val resolver = context.contentResolver
            // The Downloads collection exists from Android 10; older versions search the whole
            // external Files collection.
            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MediaStore.Downloads.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external")
            val cursor = resolver.query(
                collection,
                arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME),
                "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ? OR ${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?",
                arrayOf("lsfusion-bcs%", "evmetia-tsd%"), null
            ) ?: return
            // use closes the cursor even if the loop throws.
            cursor.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    val item = ContentUris.withAppendedId(collection, id)
                    try {
                        resolver.delete(item, null, null)
                    } catch (e: Exception) {
                        logger.error(e.toString())
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            logger.error(e.toString())
        }
    }

    /**
     * Only asks the package manager which activities can open a web URL; no network request is
     * made. The first match's package is logged.
     */
    fun isBrowserAvailable(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"))
        val list = context.packageManager.queryIntentActivities(intent, 0)
        logger.info("web-browser: ${list.firstOrNull()?.activityInfo?.packageName}")
        return list.isNotEmpty()
    }
}
