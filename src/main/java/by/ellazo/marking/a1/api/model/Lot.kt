/*
 * Describes one lot as a data class in which every field is nullable and defaults to null, so an
 * instance can be built empty and filled field by field, with dates kept as strings and status,
 * type and markMethod held in the LotStatus, LotType and LotMarkMethod types.
 */
package by.ellazo.marking.a1.api.model

import androidx.annotation.Keep

@Keep
data class Lot(
        var resultTime: String? = null,
        var code: String? = null,
        var valid: Boolean? = null,
        var found: Boolean? = null,
        var markedGoodsStatus: Int? = null,
        var status: LotStatus? = null,
        var type: LotType? = null,
        var group: String? = null,
        var gtin: String? = null,
        var tnved: String? = null,
        var name: String? = null,
        var snomer: String? = null,
        var markMethod: LotMarkMethod? = null,
        var lotNumber: String? = null,
        var productWeight: String? = null,
        var makeDate: String? = null,
        var expirationDate: String? = null,
        var import: Boolean? = null
)
