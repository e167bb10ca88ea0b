/*
 * Holds a set of switches as public fields and converts them between three forms: a packed 64-bit
 * mask, JSON, and lookups by id or group. fromFlags, which the Long constructor runs, and flags()
 * are mirror tables that tie each bit-mapped boolean to a fixed index, so reading a mask and
 * packing it again gives back the same bits for every index the tables cover. Jackson builds
 * instances with the no-arg constructor and fills fields by their @JsonProperty keys, including
 * the fields that have no bit. getValueByID and the companion lookups scan the declared fields for
 * the VopPreference annotation and match its id or group. getPreferenceName turns an id into a
 * display label.
 */
package by.evmetia.tsd.global

import by.evmetia.tsd.R
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.lang.reflect.Field
import java.util.BitSet

/**
 * Unknown keys in incoming JSON are skipped instead of failing deserialization, so JSON with keys
 * that have no property here still loads. The empty primary constructor is the one Jackson
 * instantiates before it sets the annotated fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class VopPreferences() {

    /**
     * The field initializers in the primary constructor run first, and fromFlags then overwrites
     * every field that has a bit. The five fields without a bit (allowAcceptBox,
     * banUnloadDocumentWithLotCountDiff, trustAcceptPercent, forInternetStoreItems,
     * useReplaceInternetOrder) keep their initial false or 0.0.
     */
    constructor(flags:Long) : this() { fromFlags(flags) }

    private fun fromFlags(flags: Long) {
        // BitSet.valueOf on a one-element long array maps bit i of the long to index i, lowest bit
        // first. For example, flags = 5 (binary 101) sets indices 0 and 2, so groupItems and
        // isOrder become true and every other mapped field false. A negative value sets index 63,
        // which no line here reads.
        val flgs = BitSet.valueOf(longArrayOf(flags))
        groupItems                      = flgs[0]
        requestNPP                      = flgs[1]
        isOrder                         = flgs[2]
        banItemOutsideOrder             = flgs[3]
        controlSupplierAssortment       = flgs[4]
        zeroQuantityDefault             = flgs[5]
        allowNewItem                    = flgs[6]
        noGroupItemOrder                = flgs[7]
        onlineGoodsRequest              = flgs[8]
        // Index 9 is skipped here and in flags(). That bit of an incoming mask is ignored, and
        // flags() always writes it as 0, so it does not survive a round trip.
        controlOrderQuantity            = flgs[10]
        requestPrice                    = flgs[11]
        requestDate1                    = flgs[12]
        requestDate2                    = flgs[13]
        allowZeroQuantity               = flgs[14]
        requestField1                   = flgs[15]
        requestField2                   = flgs[16]
        requestField3                   = flgs[17]
        noRequestQuantity               = flgs[18]
        quantityFromOrder               = flgs[19]
        singleChoiceOrder               = flgs[20]
        requiredDate1                   = flgs[21]
        requiredDate2                   = flgs[22]
        requiredField1                  = flgs[23]
        requiredField2                  = flgs[24]
        requiredField3                  = flgs[25]
        banExpiredDate1                 = flgs[26]
        banExpiredDate2                 = flgs[27]
        requestExtraQuantity            = flgs[28]
        banEditQuantity                 = flgs[29]
        banEditDocumentNumber           = flgs[30]
        // Indices 31 and above lie beyond an Int. withBatches alone packs to 2147483648 and
        // isMarking alone to 4294967296, so the mask has to be carried as a Long wherever it is
        // stored or passed.
        withBatches                     = flgs[31]
        isMarking                       = flgs[32]
        allowDocumentExport             = flgs[33]
        labelPriceControl               = flgs[34]
        requestDate1ForWeightItem       = flgs[35]
        allowOutsideSupplierAssortment  = flgs[36]
        banFractQuantityForPieceItem    = flgs[37]
        selectOrdersForOperation        = flgs[38]
        voicePromoItem                  = flgs[39]
        // From here the assignments leave index order (45 before 40, 49 before 47). Each line sets
        // one independent field, so the order has no effect. What matters is that every field
        // reads the same index that flags() writes it to. Index 46 is read by no line.
        ignoreMainBarcode               = flgs[45]
        checkLotBalance                 = flgs[40]
        allowNewLot                     = flgs[42]
        allowDeleteLot                  = flgs[41]
        allowCreateBox                  = flgs[49]
        allowTrustAccept                = flgs[47]
        allowTeamWork                   = flgs[50]
        hidePrice                       = flgs[43]
        hideBalance                     = flgs[44]
        confirmOrderOverQuantity        = flgs[48]
        banReturnableItem               = flgs[51]
        controlUnitLoad                 = flgs[52]
        showBalanceDefectZone           = flgs[53]
        onlineLotValidate               = flgs[54]
        checkItemLotsCount              = flgs[55]
        allowScanLotFirst               = flgs[56]
        banInvalidLot                   = flgs[57]
    }

    /**
     * GROUPS partitions the annotated fields for getDeclaredFields. IDS gives each preference a
     * key that the lookups and getPreferenceName use, independent of the Kotlin field name and of
     * the JSON key.
     */
    enum class GROUPS { GENERAL, ORDER, MARKING }
    /**
     * Declaration order here follows neither the bit indices nor the annotation order values. The
     * GOODS_FIELDn_FOR_DOCUMENT constants tag no field, so getValueByID and getFieldByID return
     * null for them, while getPreferenceName still gives a label.
     */
    enum class IDS {
        GROUP_ITEMS, IS_ORDER, BAN_ITEM_OUTSIDE_ORDER, ORDER_QUANTITY, NO_GROUP_ITEM_ORDER, SELECT_ORDERS_FOR_OPERATION,
        CONTROL_SUPPLIER_ASSORTMENT, ALLOW_OUT_OF_ASSORTMENT, ZERO_QUANTITY_DEFAULT, ALLOW_ZERO_QUANTITY, NOREQUEST_QUANTITY,
        ALLOW_NEW_ITEM, ONLINE_REQUEST_ITEMS, ORDER_QUANTITY_CONTROL,	REQUEST_NPP, REQUEST_PRICE, REQUEST_DATE1, REQUEST_DATE1_FOR_WEIGHT_ITEM,
        REQUEST_DATE2, REQUEST_FIELD1, REQUEST_FIELD2, REQUEST_FIELD3, ORDER_SINGLE_CHOICE,REQUIRED_DATE1,REQUIRED_DATE2,
        REQUIRED_FIELD1,REQUIRED_FIELD2,REQUIRED_FIELD3, BAN_EXPIRED_DATE1, BAN_EXPIRED_DATE2, REQUEST_EXTRA_QUANTITY,
        BAN_EDIT_QUANTITY,BAN_EDIT_DOCUMENT_NUMBER,WITH_BATCHES,IGNORE_MAIN_BARCODE,ALLOW_DOCUMENT_EXPORT, LABEL_PRICE_CONTROL,
        BAN_FRACT_QUANTITY_FOR_PIECE_ITEM,VOICE_PROMO_ITEM,IS_MARKING,ALLOW_SCAN_LOT_FIRST,
        CHECK_LOT_BALANCE,ALLOW_DELETE_LOT,ALLOW_NEW_LOT,ALLOW_CREATE_BOX,ALLOW_ACCEPT_BOX,ALLOW_TEAM_WORK,ALLOW_TRUST_ACCEPT,
        TRUST_ACCEPT_PERCENT,
        HIDE_PRICE,HIDE_BALANCE,CONFIRM_ORDER_OVERQUANTITY,BAN_RETURNABLE_ITEM, CONTROL_UNITLOAD,SHOW_BALANCE_DEFECT_ZONE,
        ONLINE_LOT_VALIDATE,CHECK_ITEM_LOTS_COUNT,BAN_INVALID_LOT, BAN_UNLOAD_DOCUMENT_WITH_LOT_DIFF,FOR_INTERNET_STORE,
        USE_REPLACE_INTERNET_ORDER,
        GOODS_FIELD1_FOR_DOCUMENT,GOODS_FIELD2_FOR_DOCUMENT,GOODS_FIELD3_FOR_DOCUMENT,GOODS_FIELD4_FOR_DOCUMENT,
        GOODS_FIELD5_FOR_DOCUMENT
    }

    /**
     * Each preference carries three tags. VopPreference records a bit index, an id, a group and an
     * order value. JsonProperty fixes the JSON key. JvmField makes the property a plain public
     * field that reflection can read. fromFlags and flags() do not read the annotation's bit; they
     * hard-code the same index. Moving a preference to another bit therefore means changing the
     * annotation and both tables together.
     */
    @VopPreference(bit = 0, id=IDS.GROUP_ITEMS, group = GROUPS.GENERAL, order = 1)
    @JsonProperty("groupItems")
    @JvmField var groupItems = false
    @VopPreference(bit = 1, id=IDS.REQUEST_NPP, group = GROUPS.GENERAL, order = 304)
    @JsonProperty("requestNPP")
    @JvmField var requestNPP = false
    @VopPreference(bit = 2, id=IDS.IS_ORDER, group = GROUPS.ORDER, order = 100)
    @JsonProperty("isOrder")
    @JvmField var isOrder = false
    @VopPreference(bit = 3, id=IDS.BAN_ITEM_OUTSIDE_ORDER, group = GROUPS.ORDER, order = 101)
    @JsonProperty("banItemOutsideOrder")
    @JvmField var banItemOutsideOrder = false
    @VopPreference(bit = 4, id=IDS.CONTROL_SUPPLIER_ASSORTMENT, group = GROUPS.GENERAL, order = 200)
    @JsonProperty("controlSupplierAssortment")
    @JvmField var controlSupplierAssortment = false
    @VopPreference(bit = 5, id=IDS.ZERO_QUANTITY_DEFAULT, group = GROUPS.GENERAL, order = 300)
    @JsonProperty("zeroQuantityDefault")
    @JvmField var zeroQuantityDefault = false
    @VopPreference(bit = 6, id=IDS.ALLOW_NEW_ITEM, group = GROUPS.GENERAL, order = 303)
    @JsonProperty("allowNewItem")
    @JvmField var allowNewItem = false
    @VopPreference(bit = 7, id=IDS.NO_GROUP_ITEM_ORDER, group = GROUPS.ORDER, order = 105)
    @JsonProperty("noGroupItemOrder")
    @JvmField var noGroupItemOrder = false
    /**
     * The JSON key onlineItemRequest differs from the field name onlineGoodsRequest. Stored or
     * exchanged JSON uses that key, and renaming the field does not change it.
     */
    @VopPreference(bit = 8, id=IDS.ONLINE_REQUEST_ITEMS, group = GROUPS.GENERAL, order = 2)
    @JsonProperty("onlineItemRequest")
    @JvmField var onlineGoodsRequest = false
    @VopPreference(bit = 10, id=IDS.ORDER_QUANTITY_CONTROL, group = GROUPS.ORDER, order = 104)
    @JsonProperty("controlOrderQuantity")
    @JvmField var controlOrderQuantity = false
    @VopPreference(bit = 11, id=IDS.REQUEST_PRICE, group = GROUPS.GENERAL, order = 305)
    @JsonProperty("requestPrice")
    @JvmField var requestPrice = false // Цена
    @VopPreference(bit = 12, id=IDS.REQUEST_DATE1, group = GROUPS.GENERAL, order = 306)
    @JsonProperty("requestDate1")
    @JvmField var requestDate1 = false // Годен до | Дата 1
    @VopPreference(bit = 13, id=IDS.REQUEST_DATE2, group = GROUPS.GENERAL, order = 309)
    @JsonProperty("requestDate2")
    @JvmField var requestDate2 = false // Дата 2
    @VopPreference(bit = 14, id=IDS.ALLOW_ZERO_QUANTITY, group = GROUPS.GENERAL, order = 301)
    @JsonProperty("allowZeroQuantity")
    @JvmField var allowZeroQuantity = false
    @VopPreference(bit = 15, id=IDS.REQUEST_FIELD1, group = GROUPS.GENERAL, order = 312)
    @JsonProperty("requestField1")
    @JvmField var requestField1 = false // Пользовательские поля
    @VopPreference(bit = 16, id=IDS.REQUEST_FIELD2, group = GROUPS.GENERAL, order = 313)
    @JsonProperty("requestField2")
    @JvmField var requestField2 = false // Пользовательские поля
    @VopPreference(bit = 17, id=IDS.REQUEST_FIELD3, group = GROUPS.GENERAL, order = 314)
    @JsonProperty("requestField3")
    @JvmField var requestField3 = false // Пользовательские поля
    @VopPreference(bit = 18, id=IDS.NOREQUEST_QUANTITY, group = GROUPS.GENERAL, order = 302)
    @JsonProperty("noRequestQuantity")
    @JvmField var noRequestQuantity = false
    @VopPreference(bit = 19, id=IDS.ORDER_QUANTITY, group = GROUPS.ORDER, order = 103)
    @JsonProperty("quantityFromOrder")
    @JvmField var quantityFromOrder = false
    @VopPreference(bit = 20, id=IDS.ORDER_SINGLE_CHOICE, group = GROUPS.ORDER, order = 107)
    @JsonProperty("singleChoiceOrder")
    @JvmField var singleChoiceOrder = false
    @VopPreference(bit = 21, id=IDS.REQUIRED_DATE1, group = GROUPS.GENERAL, order = 317)
    @JsonProperty("requiredDate1")
    @JvmField var requiredDate1 = false // Годен до | Дата 1
    @VopPreference(bit = 22, id=IDS.REQUIRED_DATE2, group = GROUPS.GENERAL, order = 310)
    @JsonProperty("requiredDate2")
    @JvmField var requiredDate2 = false // Дата 2
    @VopPreference(bit = 23, id=IDS.REQUIRED_FIELD1, group = GROUPS.GENERAL, order = 315)
    @JsonProperty("requiredField1")
    @JvmField var requiredField1 = false // Пользовательские поля
    @VopPreference(bit = 24, id=IDS.REQUIRED_FIELD2, group = GROUPS.GENERAL, order = 316)
    @JsonProperty("requiredField2")
    @JvmField var requiredField2 = false // Пользовательские поля
    @VopPreference(bit = 25, id=IDS.REQUIRED_FIELD3, group = GROUPS.GENERAL, order = 317)
    @JsonProperty("requiredField3")
    @JvmField var requiredField3 = false // Пользовательские поля
    @VopPreference(bit = 26, id=IDS.BAN_EXPIRED_DATE1, group = GROUPS.GENERAL, order = 308)
    @JsonProperty("banExpiredDate1")
    @JvmField var banExpiredDate1 = false // Годен до (Дата 1)
    @VopPreference(bit = 27, id=IDS.BAN_EXPIRED_DATE2, group = GROUPS.GENERAL, order = 311)
    @JsonProperty("banExpiredDate2")
    @JvmField var banExpiredDate2 = false // Годен до (Дата 2)
    @VopPreference(bit = 28, id=IDS.REQUEST_EXTRA_QUANTITY, group = GROUPS.GENERAL, order = 318)
    @JsonProperty("requestExtraQuantity")
    @JvmField var requestExtraQuantity = false
    @VopPreference(bit = 29, id=IDS.BAN_EDIT_QUANTITY, group = GROUPS.GENERAL, order = 319)
    @JsonProperty("banEditQuantity")
    @JvmField var banEditQuantity = false // Запрет изменения количества
    @VopPreference(bit = 30, id=IDS.BAN_EDIT_DOCUMENT_NUMBER, group = GROUPS.GENERAL, order = 320)
    @JsonProperty("banEditDocumentNumber")
    @JvmField var banEditDocumentNumber = false // Запрет изменения номера документа
    @VopPreference(bit = 31, id=IDS.WITH_BATCHES, group = GROUPS.GENERAL, order = 400)
    @JsonProperty("withBatches")
    @JvmField var withBatches = false
    @VopPreference(bit = 32, id=IDS.IS_MARKING, group = GROUPS.MARKING, order = 500)
    @JsonProperty("isMarking")
    @JvmField var isMarking = false
    @VopPreference(bit = 33, id=IDS.ALLOW_DOCUMENT_EXPORT, group = GROUPS.GENERAL, order = 322)
    @JsonProperty("allowDocumentExport")
    @JvmField var allowDocumentExport = false
    @VopPreference(bit = 34, id=IDS.LABEL_PRICE_CONTROL, group = GROUPS.GENERAL, order = 323)
    @JsonProperty("labelPriceControl")
    @JvmField var labelPriceControl = false
    @VopPreference(bit = 35, id=IDS.REQUEST_DATE1_FOR_WEIGHT_ITEM, group = GROUPS.GENERAL, order = 307)
    @JsonProperty("requestDate1ForWeightItem")
    @JvmField var requestDate1ForWeightItem = false
    /**
     * Order 201 places this entry right after controlSupplierAssortment (200) when entries are
     * sorted by order, although its bit, 36, is far from that one's 4. The order value and the bit
     * index are independent of each other.
     */
    @VopPreference(bit = 36, id=IDS.ALLOW_OUT_OF_ASSORTMENT, group = GROUPS.GENERAL, order = 201)
    @JsonProperty("allowOutsideSupplierAssortment")
    @JvmField var allowOutsideSupplierAssortment = false
    @VopPreference(bit = 37, id=IDS.BAN_FRACT_QUANTITY_FOR_PIECE_ITEM, group = GROUPS.GENERAL, order = 324)
    @JsonProperty("banFractQuantityForPieceItem")
    @JvmField var banFractQuantityForPieceItem = false
    @VopPreference(bit = 38, id=IDS.SELECT_ORDERS_FOR_OPERATION, group = GROUPS.ORDER, order = 106)
    @JsonProperty("selectOrdersForOperation")
    @JvmField var selectOrdersForOperation = false
    @VopPreference(bit = 39, id=IDS.VOICE_PROMO_ITEM, group = GROUPS.GENERAL, order = 325)
    @JsonProperty("voicePromoItem")
    @JvmField var voicePromoItem = false
    @VopPreference(bit = 40, id=IDS.CHECK_LOT_BALANCE, group = GROUPS.MARKING, order = 503)
    @JsonProperty("checkLotBalance")
    @JvmField var checkLotBalance = false
    @VopPreference(bit = 41, id=IDS.ALLOW_DELETE_LOT, group = GROUPS.MARKING, order = 504)
    @JsonProperty("allowDeleteLot")
    @JvmField var allowDeleteLot = false
    @VopPreference(bit = 42, id=IDS.ALLOW_NEW_LOT, group = GROUPS.MARKING, order = 505)
    @JsonProperty("allowNewLot")
    @JvmField var allowNewLot = false
    @VopPreference(bit = 43, id=IDS.HIDE_PRICE, group = GROUPS.GENERAL, order = 326)
    @JsonProperty("hidePrice")
    @JvmField var hidePrice = false
    @VopPreference(bit = 44, id=IDS.HIDE_BALANCE, group = GROUPS.GENERAL, order = 327)
    @JsonProperty("hideBalance")
    @JvmField var hideBalance = false
    @VopPreference(bit = 45, id=IDS.IGNORE_MAIN_BARCODE, group = GROUPS.GENERAL, order = 321)
    @JsonProperty("ignoreMainBarcode")
    @JvmField var ignoreMainBarcode = false
    @VopPreference(bit = 47, id=IDS.ALLOW_TRUST_ACCEPT, group = GROUPS.GENERAL, order = 510)
    @JsonProperty("allowTrustAccept")
    @JvmField var allowTrustAccept = false
    @VopPreference(bit = 48, id=IDS.CONFIRM_ORDER_OVERQUANTITY, group = GROUPS.ORDER, order = 108)
    @JsonProperty("confirmOrderOverQuantity")
    @JvmField var confirmOrderOverQuantity = false
    @VopPreference(bit = 49, id=IDS.ALLOW_CREATE_BOX, group = GROUPS.MARKING, order = 506)
    @JsonProperty("allowCreateBox")
    @JvmField var allowCreateBox = false
    /**
     * No bit is given, so neither fromFlags nor flags() touches this field. Its value travels only
     * through JSON, and an instance built from a mask alone has it false.
     */
    @VopPreference( id=IDS.ALLOW_ACCEPT_BOX, group = GROUPS.MARKING, order = 507)
    @JsonProperty("allowAcceptBox")
    @JvmField var allowAcceptBox = false
    @VopPreference(bit = 50, id=IDS.ALLOW_TEAM_WORK, group = GROUPS.GENERAL, order = 600)
    @JsonProperty("allowTeamWork")
    @JvmField var allowTeamWork = false
    @VopPreference(bit = 51, id=IDS.BAN_RETURNABLE_ITEM, group = GROUPS.GENERAL, order = 328)
    @JsonProperty("banReturnableItem")
    @JvmField var banReturnableItem = false
    @VopPreference(bit = 52, id=IDS.CONTROL_UNITLOAD, group = GROUPS.GENERAL, order = 109)
    @JsonProperty("controlUnitLoad")
    @JvmField var controlUnitLoad = false
    @VopPreference(bit = 53, id=IDS.SHOW_BALANCE_DEFECT_ZONE, group = GROUPS.GENERAL, order = 329)
    @JsonProperty("showBalanceDefectZone")
    @JvmField var showBalanceDefectZone = false
    @VopPreference(bit = 54, id=IDS.ONLINE_LOT_VALIDATE, group = GROUPS.MARKING, order = 508)
    @JsonProperty("onlineLotValidate")
    @JvmField var onlineLotValidate = false
    @VopPreference(bit = 55, id=IDS.CHECK_ITEM_LOTS_COUNT, group = GROUPS.MARKING, order = 509)
    @JsonProperty("checkItemLotsCount")
    @JvmField var checkItemLotsCount = false
    @VopPreference(bit = 56, id=IDS.ALLOW_SCAN_LOT_FIRST, group = GROUPS.MARKING, order = 502)
    @JsonProperty("allowScanLotFirst")
    @JvmField var allowScanLotFirst = false
    @VopPreference(bit = 57, id=IDS.BAN_INVALID_LOT, group = GROUPS.MARKING, order = 510)
    @JsonProperty("banInvalidLot")
    @JvmField var banInvalidLot = false
    /**
     * Like allowAcceptBox, this field and the three after it have no bit. They are carried only by
     * JSON and by the reflective lookups.
     */
    @VopPreference( id=IDS.BAN_UNLOAD_DOCUMENT_WITH_LOT_DIFF, group = GROUPS.MARKING, order = 511)
    @JsonProperty("banUnloadDocumentWithLotCountDiff")
    @JvmField var banUnloadDocumentWithLotCountDiff = false
    /**
     * This is the only non-Boolean preference. getValueByID returns it boxed as a Double, and an
     * instance built from a mask leaves it at 0.0.
     */
    @VopPreference( id=IDS.TRUST_ACCEPT_PERCENT, group = GROUPS.GENERAL, order = 511)
    @JsonProperty("trustAcceptPercent")
    @JvmField var trustAcceptPercent = 0.0
    @VopPreference( id=IDS.FOR_INTERNET_STORE, group = GROUPS.GENERAL, order = 330)
    @JsonProperty("forInternetStoreItems")
    @JvmField var forInternetStoreItems = false
    @VopPreference( id=IDS.USE_REPLACE_INTERNET_ORDER, group = GROUPS.GENERAL, order = 331)
    @JsonProperty("useReplaceInternetOrder")
    @JvmField var useReplaceInternetOrder = false



    /**
     * Packs the bit-mapped booleans into a Long using the same index table as fromFlags, so
     * VopPreferences(p.flags()) reproduces p's bit-mapped fields. For example, groupItems and
     * isOrder alone give 5. The non-bit fields are not included, so they are lost on that round
     * trip.
     */
    fun flags(): Long {
        // A new BitSet starts with all bits clear, and setting an index to false leaves it clear.
        // As a result, the unmapped indices 9, 46 and 58 to 63 always come out as 0.
        val flgs = BitSet()
        flgs[0] = groupItems
        flgs[1] = requestNPP
        flgs[2] = isOrder
        flgs[3] = banItemOutsideOrder
        flgs[4] = controlSupplierAssortment
        flgs[5] = zeroQuantityDefault
        flgs[6] = allowNewItem
        flgs[7] = noGroupItemOrder
        flgs[8] = onlineGoodsRequest
        flgs[10] = controlOrderQuantity
        flgs[11] = requestPrice
        flgs[12] = requestDate1
        flgs[13] = requestDate2
        flgs[14] = allowZeroQuantity
        flgs[15] = requestField1
        flgs[16] = requestField2
        flgs[17] = requestField3
        flgs[18] = noRequestQuantity
        flgs[19] = quantityFromOrder
        flgs[20] = singleChoiceOrder
        flgs[21] = requiredDate1
        flgs[22] = requiredDate2
        flgs[23] = requiredField1
        flgs[24] = requiredField2
        flgs[25] = requiredField3
        flgs[26] = banExpiredDate1
        flgs[27] = banExpiredDate2
        flgs[28] = requestExtraQuantity
        flgs[29] = banEditQuantity
        flgs[30] = banEditDocumentNumber
        flgs[31] = withBatches
        flgs[32] = isMarking
        flgs[33] = allowDocumentExport
        flgs[34] = labelPriceControl
        flgs[35] = requestDate1ForWeightItem
        flgs[36] = allowOutsideSupplierAssortment
        flgs[37] = banFractQuantityForPieceItem
        flgs[38] = selectOrdersForOperation
        flgs[39] = voicePromoItem
        flgs[45] = ignoreMainBarcode
        flgs[40] = checkLotBalance
        flgs[42] = allowNewLot
        flgs[41] = allowDeleteLot
        flgs[43] = hidePrice
        flgs[44] = hideBalance
        flgs[49] = allowCreateBox
        flgs[47] = allowTrustAccept
        flgs[48] = confirmOrderOverQuantity
        flgs[50] = allowTeamWork
        flgs[51] = banReturnableItem
        flgs[52] = controlUnitLoad
        flgs[53] = showBalanceDefectZone
        flgs[54] = onlineLotValidate
        flgs[55] = checkItemLotsCount
        flgs[56] = allowScanLotFirst
        flgs[57] = banInvalidLot

        // toLongArray() returns an empty array when no bit is set, so indexing [0] would throw;
        // the isEmpty check returns 0 instead. Only element 0 is returned, so every index packed
        // here must stay below 64 (the highest used is 57), or the bit is silently dropped.
        return if (!flgs.isEmpty) flgs.toLongArray()[0] else 0
    }

    /**
     * Returns the current value of the field whose VopPreference id equals the argument, boxed as
     * Boolean, or as Double for trustAcceptPercent. The first match wins, which is enough because
     * each id tags at most one field. The result is null when no annotated field has the id, as
     * for the GOODS_FIELDn_FOR_DOCUMENT constants, or when reflection refuses access. Each call
     * walks the whole field list.
     */
    fun getValueByID(id:IDS):Any? {
        for (field in VopPreferences::class.java.declaredFields) {
            // declaredFields also lists the static Companion field. It has no VopPreference
            // annotation, so the null check skips it along with any other untagged field.
            val attr = field.getAnnotation(VopPreference::class.java)
            if (attr != null && attr.id == id)
                try {
                    // The fields are public through JvmField, so Field.get reads them on this
                    // instance without setAccessible. Booleans come back as java.lang.Boolean.
                    return field.get(this)
                } catch (e: IllegalAccessException) {
                    return null
                }
        }
        return null
    }

    /**
     * Class-level lookups that need no instance. Callers pair them with an instance by calling
     * Field.get or Field.set on the returned fields, or use getPreferenceName for a label.
     */
    companion object {
        // Поля настроек, отмеченные аннотацией, для указанной группы
        fun getDeclaredFields(group:GROUPS): List<Field> {
            // Collects the fields tagged with the given group. The list follows
            // Class.getDeclaredFields, whose order the JVM does not specify, so a caller that
            // needs the display sequence has to sort by the annotation's order value. A group with
            // no tagged field yields an empty list.
            val fieldsList = mutableListOf<Field>()
            for (field in VopPreferences::class.java.declaredFields) {
                val annotation = field.getAnnotation(VopPreference::class.java)
                if (annotation!=null && annotation.group==group) {
                    fieldsList.add(field)
                }
            }
            return fieldsList
        }

        /**
         * Returns the Field itself so callers can read or write it through reflection. It returns
         * null when no annotated field carries the id, or for a null id (a group-header row).
         */
        fun getFieldByID(id:IDS?): Field? {
            // Uses the same scan as getValueByID, but returns the Field so the caller can read or
            // write it on any instance. An annotation's id can never be null, so a null argument
            // matches nothing and falls through to the final null.
            for (field in VopPreferences::class.java.declaredFields) {
                val annotation = field.getAnnotation(VopPreference::class.java)
                if (annotation!=null && annotation.id==id)
                    return field
            }

            return null
        }

        /**
         * Builds the label from string resources through App.instance, so the application instance
         * must already exist when this is called. The date and user-field labels are format
         * strings filled with the alias that Preferences.general holds at call time. For example,
         * REQUIRED_DATE2 formats FLG_VOP_DATE2_REQUIRED with aliasDate2(), so the label follows
         * whatever alias is current.
         */
        fun getPreferenceName(id:IDS?): String {
            // Every IDS constant has its own branch, so the else branch is reached only for a null
            // id and yields an empty string. A constant added to IDS later falls into it as well
            // until it gets a branch.
            return when(id) {
                IDS.GROUP_ITEMS -> App.instance.getString(R.string.FLG_VOP_GROUP)
                IDS.REQUEST_NPP -> App.instance.getString(R.string.FLG_VOP_NPP_REQUEST)
                IDS.REQUEST_PRICE -> App.instance.getString(R.string.FLG_VOP_PRICE_REQUEST)
                // REQUEST_DATE1, REQUEST_DATE1_FOR_WEIGHT_ITEM, REQUIRED_DATE1 and
                // BAN_EXPIRED_DATE1 all take aliasDate1(), so renaming that alias changes all four
                // labels at once.
                IDS.REQUEST_DATE1 -> App.instance.getString(R.string.FLG_VOP_DATE1_REQUEST, Preferences.general.aliasDate1())
                IDS.REQUEST_DATE1_FOR_WEIGHT_ITEM -> App.instance.getString(R.string.FLG_VOP_DATE1_REQUEST_FOR_WEIGHT, Preferences.general.aliasDate1())
                IDS.REQUIRED_DATE1 -> App.instance.getString(R.string.FLG_VOP_DATE1_REQUIRED, Preferences.general.aliasDate1())
                IDS.BAN_EXPIRED_DATE1 -> App.instance.getString(R.string.FLG_VOP_DISALLOW_DATE1_EXPIRED, Preferences.general.aliasDate1())
                IDS.REQUEST_DATE2 -> App.instance.getString(R.string.FLG_VOP_DATE2_REQUEST, Preferences.general.aliasDate2())
                IDS.REQUIRED_DATE2 -> App.instance.getString(R.string.FLG_VOP_DATE2_REQUIRED, Preferences.general.aliasDate2())
                IDS.BAN_EXPIRED_DATE2 -> App.instance.getString(R.string.FLG_VOP_DISALLOW_DATE2_EXPIRED, Preferences.general.aliasDate2())
                IDS.REQUEST_FIELD1 -> App.instance.getString(R.string.FLG_VOP_FIELD1_REQUEST, Preferences.general.aliasField1())
                IDS.REQUIRED_FIELD1 -> App.instance.getString(R.string.FLG_VOP_FIELD1_REQUIRED, Preferences.general.aliasField1())
                IDS.REQUEST_FIELD2 -> App.instance.getString(R.string.FLG_VOP_FIELD2_REQUEST, Preferences.general.aliasField2())
                IDS.REQUIRED_FIELD2 -> App.instance.getString(R.string.FLG_VOP_FIELD2_REQUIRED, Preferences.general.aliasField2())
                IDS.REQUEST_FIELD3 -> App.instance.getString(R.string.FLG_VOP_FIELD3_REQUEST, Preferences.general.aliasField3())
                IDS.REQUIRED_FIELD3 -> App.instance.getString(R.string.FLG_VOP_FIELD3_REQUIRED, Preferences.general.aliasField3())
                IDS.CONTROL_SUPPLIER_ASSORTMENT -> App.instance.getString(R.string.FLG_VOP_ASSORTMENT_CONTROL)
                IDS.ALLOW_OUT_OF_ASSORTMENT -> App.instance.getString(R.string.FLG_VOP_ASSORTMENT_CONTROL_CONFIRM)
                IDS.IS_ORDER -> App.instance.getString(R.string.FLG_VOP_ORDER)
                IDS.ORDER_SINGLE_CHOICE -> App.instance.getString(R.string.FLG_VOP_ORDER_SINGLE_CHOICE)
                IDS.SELECT_ORDERS_FOR_OPERATION -> App.instance.getString(R.string.FLG_VOP_SHOW_ONLY_MY_ORDERS)
                IDS.NO_GROUP_ITEM_ORDER -> App.instance.getString(R.string.FLG_VOP_ORDER_HISTORY)
                IDS.BAN_ITEM_OUTSIDE_ORDER ->App.instance.getString(R.string.FLG_VOP_ORDER_CONTROL)
                IDS.ORDER_QUANTITY_CONTROL -> App.instance.getString(R.string.FLG_VOP_QUANT_CONTROL)
                IDS.ORDER_QUANTITY -> App.instance.getString(R.string.FLG_VOP_ORDER_QUANTITY)
                IDS.ZERO_QUANTITY_DEFAULT -> App.instance.getString(R.string.FLG_VOP_ZERO_QUANTITY_DEFAULT)
                IDS.ALLOW_ZERO_QUANTITY -> App.instance.getString(R.string.FLG_VOP_ALLOW_ZERO_QUANTITY)
                IDS.ALLOW_NEW_ITEM -> App.instance.getString(R.string.FLG_VOP_ALLOW_NEW_GOODS)
                IDS.NOREQUEST_QUANTITY -> App.instance.getString(R.string.FLG_VOP_DISABLE_QUANTITY_REQUEST)
                IDS.ONLINE_REQUEST_ITEMS -> App.instance.getString(R.string.FLG_VOP_ONLINE_GOODS_REQUEST)
                IDS.REQUEST_EXTRA_QUANTITY -> App.instance.getString(R.string.FLG_VOP_EXTRA_QUANTITY_REQUEST)
                IDS.BAN_EDIT_QUANTITY -> App.instance.getString(R.string.FLG_VOP_DISALLOW_QUANTITY_EDIT)
                IDS.BAN_EDIT_DOCUMENT_NUMBER -> App.instance.getString(R.string.FLG_VOP_DISALLOW_DOCUMENT_NUMBER_EDIT)
                IDS.WITH_BATCHES -> App.instance.getString(R.string.FLG_VOP_ENABLE_BATCH)
                IDS.ALLOW_DOCUMENT_EXPORT -> App.instance.getString(R.string.FLG_VOP_ALLOW_DOCUMENT_EXPORT)
                IDS.LABEL_PRICE_CONTROL -> App.instance.getString(R.string.FLG_VOP_LABEL_PRICE_CONTROL)
                IDS.BAN_FRACT_QUANTITY_FOR_PIECE_ITEM -> App.instance.getString(R.string.FLG_VOP_DISALLOW_FRACTION_QUANTITY_FOR_PIECE)
                IDS.HIDE_PRICE -> App.instance.getString(R.string.FLG_VOP_HIDE_PRICE)
                IDS.HIDE_BALANCE -> App.instance.getString(R.string.FLG_VOP_HIDE_BALANCE)
                IDS.IGNORE_MAIN_BARCODE -> App.instance.getString(R.string.FLG_VOP_IGNORE_MAIN_BARCODE)
                IDS.VOICE_PROMO_ITEM -> App.instance.getString(R.string.FLG_VOP_VOICE_PROMO_ITEM)
                IDS.FOR_INTERNET_STORE -> App.instance.getString(R.string.FLG_VOP_INTERNET_STORE)
                IDS.USE_REPLACE_INTERNET_ORDER -> App.instance.getString(R.string.FLG_VOP_USE_REPLACE_INTERNET_ORDER)
                IDS.IS_MARKING -> App.instance.getString(R.string.FLG_VOP_ENABLE_MARKING)
                IDS.ALLOW_NEW_LOT -> App.instance.getString(R.string.FLG_VOP_MARKING_ALLOW_NEW_LOT)
                IDS.ALLOW_DELETE_LOT -> App.instance.getString(R.string.FLG_VOP_MARKING_ALLOW_DELETE_LOT)
                IDS.CHECK_LOT_BALANCE -> App.instance.getString(R.string.FLG_VOP_MARKING_CHECK_LOTS)
                IDS.ALLOW_SCAN_LOT_FIRST -> App.instance.getString(R.string.FLG_VOP_ALLOW_SCAN_LOT_FIRST)
                IDS.ALLOW_CREATE_BOX -> App.instance.getString(R.string.FLG_VOP_MARKING_ALLOW_CREATE_BOX)
                IDS.ALLOW_ACCEPT_BOX -> App.instance.getString(R.string.FLG_VOP_MARKING_ALLOW_ACCEPT_BOX)
                IDS.ALLOW_TRUST_ACCEPT -> App.instance.getString(R.string.FLG_VOP_ALLOW_TRUST_ACCEPT)
                IDS.TRUST_ACCEPT_PERCENT -> App.instance.getString(R.string.FLG_VOP_TRUST_ACCEPT_PERCENT)
                IDS.CONFIRM_ORDER_OVERQUANTITY -> App.instance.getString(R.string.FLG_VOP_CONFIRM_EXCESS_ORDER_QUANTITY)
                IDS.ALLOW_TEAM_WORK -> App.instance.getString(R.string.FLG_VOP_ALLOW_TEAM_WORK)
                IDS.BAN_RETURNABLE_ITEM -> App.instance.getString(R.string.FLG_VOP_BAN_RETURN_ITEM)
                IDS.CONTROL_UNITLOAD -> App.instance.getString(R.string.FLG_VOP_CONTROL_LOAD_UNITS)
                IDS.SHOW_BALANCE_DEFECT_ZONE -> App.instance.getString(R.string.FLG_VOP_SHOW_BALANCE_DEFECT_ZONE)
                IDS.ONLINE_LOT_VALIDATE -> App.instance.getString(R.string.FLG_VOP_USE_LOT_VALIDATE_SERVICE)
                IDS.CHECK_ITEM_LOTS_COUNT -> App.instance.getString(R.string.FLG_CHECK_LOTS_COUNT)
                IDS.BAN_INVALID_LOT -> App.instance.getString(R.string.FLG_BAN_ADDING_INVALID_LOT)
                IDS.BAN_UNLOAD_DOCUMENT_WITH_LOT_DIFF -> App.instance.getString(R.string.FLG_BAN_UNLOAD_DOCUMENT_WITH_LOT_COUNT_DIFF)
                // These five labels are literal strings in the code rather than resources. They
                // are not looked up through App.instance and do not change with the app's locale.
                IDS.GOODS_FIELD1_FOR_DOCUMENT -> "Отображать поле1 товара"
                IDS.GOODS_FIELD2_FOR_DOCUMENT -> "Отображать поле2 товара"
                IDS.GOODS_FIELD3_FOR_DOCUMENT -> "Отображать поле3 товара"
                IDS.GOODS_FIELD4_FOR_DOCUMENT -> "Отображать поле4 товара"
                IDS.GOODS_FIELD5_FOR_DOCUMENT -> "Отображать поле5 товара"
                else -> ""
            }
        }
    }
}
