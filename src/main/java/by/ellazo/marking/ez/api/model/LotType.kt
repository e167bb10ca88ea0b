/*
 * Describes a lot type by id, name and method, with is_bso and is_autotake flags and digit and
 * letter counts.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
data class LotType(
    var id: Int? = null,
    var name: String? = null,
    var method: String? = null,
    var is_bso: Boolean? = null,
    var digits_count: Int? = null,
    var letters_count: Int? = null,
    var is_autotake: Boolean? = null,
)
