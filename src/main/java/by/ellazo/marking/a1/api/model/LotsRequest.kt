/*
 * Wraps a list of code strings, which is empty when the object is constructed.
 */
package by.ellazo.marking.a1.api.model

import androidx.annotation.Keep

@Keep
class LotsRequest {
    var codes: List<String> = ArrayList<String>()
}
