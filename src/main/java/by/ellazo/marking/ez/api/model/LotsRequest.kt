/*
 * Request body carrying a list of label strings, which starts empty.
 */
package by.ellazo.marking.ez.api.model

import androidx.annotation.Keep

@Keep
class LotsRequest {
    var labels: List<String> = ArrayList()
}
