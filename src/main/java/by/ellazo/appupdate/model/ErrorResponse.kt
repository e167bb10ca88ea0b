/*
 * Carries a nullable numeric error code and message; @Keep stops shrinkers from renaming them.
 */
package by.ellazo.appupdate.model

import androidx.annotation.Keep

@Keep
data class ErrorResponse(
        var error: Int?,
        var message: String?
)
