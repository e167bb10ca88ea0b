/*
 * Models a code with an optional serial and nested child aggregates, forming a tree.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
data class Aggregate(
    var code: String?,
    var serial: String? = null,
    var inner: List<Aggregate>? = null,
)
