/*
 * Reads SharedPreferences entries whose keys, and optionally defaults, are string resource ids
 * resolved through app.getString before the usual lookup.
 */
package by.brivenor.extentions

import android.content.SharedPreferences
import androidx.annotation.StringRes
import by.evmetia.tsd.global.app

fun SharedPreferences.getString(@StringRes keyRes: Int, @StringRes defaultRes: Int): String? {
    val key = app.getString(keyRes)
    val default = app.getString(defaultRes)
    // Both resources are resolved on every call, even when the key is present.
    return getString(key, default)
}

fun SharedPreferences.getString(@StringRes keyRes: Int, defaultValue: String?): String? =
    getString(app.getString(keyRes), defaultValue)

fun SharedPreferences.getBoolean(@StringRes keyRes: Int, defaultValue: Boolean): Boolean {
    val key = app.getString(keyRes)
    return getBoolean(key, defaultValue)
}
