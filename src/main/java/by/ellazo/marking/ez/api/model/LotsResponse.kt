/*
 * Reply carrying a nullable list of lots under the labels key.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
data class LotsResponse(
    var labels: List<Lot>?,
)
