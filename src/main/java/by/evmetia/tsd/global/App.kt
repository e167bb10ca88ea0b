/*
 * Holds the running Application in a static field, reachable through the top-level app property.
 * At startup it reads preferences and sets the device model and manufacturer, preferring
 * configured scanner values over the Build constants.
 */
package by.evmetia.tsd.global

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Build

class App : Application() {

    var currentActivity: Activity? = null

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: App
        lateinit var deviceModel: String
        lateinit var deviceManufacturer: String
    }

    override fun onCreate() {
        super.onCreate()

        instance = this

        Dirs.getInstance()
        Preferences.readAppPreferences()
        Preferences.readPreferences()

        App.deviceModel = Preferences.scanner.deviceModel ?: Build.MODEL
        App.deviceManufacturer = Preferences.scanner.deviceManufacturer ?: Build.MANUFACTURER
    }
}

val app: App
    get() = App.instance
