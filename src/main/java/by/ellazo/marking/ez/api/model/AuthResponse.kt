/*
 * Holds a token parsed from JSON; @Keep stops shrinking from renaming its field.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
data class AuthResponse(
    var token: String,
)
