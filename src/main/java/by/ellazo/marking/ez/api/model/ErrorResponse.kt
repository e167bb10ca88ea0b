/*
 * Holds a nullable error number and message parsed from a JSON reply.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
data class ErrorResponse(
    var error: Int?,
    var message: String?,
)
