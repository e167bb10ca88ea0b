/*
 * Holds a version-check reply: result flag, message, version code, version name and APK file, each
 * with a default.
 */
package by.evmetia.tsd.api.update

import androidx.annotation.Keep

@Keep
data class Version(
    val result: Boolean = true,
    val message: String? = null,
    val versionCode: Long? = null,
    val versionName: String? = null,
    val apkFile: String? = null,
)
