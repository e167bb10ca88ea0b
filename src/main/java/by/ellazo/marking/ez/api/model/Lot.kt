/*
 * Describes one lot by its code, with optional found, status, is_my and type fields.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
data class Lot(
    var code: String?,
    var found: Boolean? = null,
    var status: LotStatus? = null,
    var is_my: Boolean? = null,
    var type: LotType? = null,
)
