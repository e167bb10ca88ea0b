/*
 * Pairs a nullable numeric status code with its message.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
data class LotStatus(
    var code: Int? = null,
    var message: String? = null,
)
