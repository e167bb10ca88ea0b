/*
 * Turns a scanned marking code into a LotInfo by testing it against a fixed sequence of format
 * checks. The first check that matches fills idLot, GTIN, serial, count, type and the flags. After
 * matching, GTIN loses its leading zeros and idLot is cut at the first GS separator. One branch
 * depends on Preferences.isSanta.
 */
package by.norletro

import android.text.TextUtils
import by.brivenor.extentions.parseInt
import by.evmetia.tsd.global.Preferences
import java.util.Arrays
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.builder.ToStringBuilder
import org.apache.commons.lang3.builder.ToStringStyle

/**
 * Обработчик сканированных кодов маркировки.
 */
object Lots {

    /**
     * Класс, Описывающий сканированный код маркировки
     */
    class LotInfo {
        /**
         * Номер лота или DataMatrix код, идентифицирующий товар, описанный этим классом
         */
        @JvmField
        var idLot: String? = null

        /**
         * Код товара (GTIN)
         */
        @JvmField
        var GTIN: String? = null

        /**
         * Серийный номер товара
         */
        @JvmField
        var serial: String? = null
        /**
         * Set only by the two branches that handle codes starting with "02".
         */
        @JvmField
        var aggregate = false
        /**
         * Only the jewelry and fur branches change this from COMMON.
         */
        var type = LotType.COMMON
        /**
         * Only the fur branch sets this to false.
         */
        @JvmField
        var onlineValidate = true
        @JvmField
        var ukz = false

        /**
         * Цена единицы товара
         */
        var price = 0.0

        /**
         * Количество единиц товара (в упаковке)
         */
        var count = 0

        /**
         * Only five fields are written, so the type and the flags do not appear in the JSON-style
         * output.
         */
        override fun toString(): String {
            return ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("idLot", idLot)
                .append("GTIN", GTIN)
                .append("serial", serial)
                .append("price", price)
                .append("count", count)
                .toString()
        }
    }

    /**
     * Обработка сканированного кода
     *
     * @param idLot сканированный код
     * @return Объект [LotInfo] или null, если код не распознан.
     */
    @JvmStatic
    fun parseLot(idLot: String): LotInfo? {
        // A single leading GS character is dropped so that the anchored patterns below see the
        // first application identifier.
        val idLot = if (idLot.startsWith("\u001D"))
            idLot.substring(1) else idLot
        // Index of the first GS in the stripped code, or -1 if there is none. It bounds the serial
        // and the final idLot.
        val gsBreakPos = idLot.indexOf(0x1D.toChar())
        var lot: LotInfo? = null
        // Any exception, such as substring on a short code, is swallowed. lot keeps whatever was
        // assigned before the exception, or null if nothing was.
        try {
            // Агрегированный код в режиме Santa
            if (Preferences.isSanta && idLot.matches("^02\\d{14}11\\d{6}17\\d{6}.*".toRegex())) {
                // Layout is "02", a 14-digit GTIN, then AIs 11 and 17 with six digits each. GTIN
                // is taken from characters 2–15, and count is fixed at 1.
                lot = LotInfo()
                lot.idLot = idLot
                lot.GTIN = idLot.substring(2, 16)
                lot.count = 1
                lot.aggregate = true
            } else if (idLot.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$".toRegex())) {
                // Код маркировки ювелирных изделий
                lot = LotInfo()
                lot.idLot = idLot
                lot.type = LotType.JEWELRY
                lot.count = 1
            } else if (idLot.matches("^[A-Z]{2}-[0-9A-Z]{6}-[0-9A-Z]{10}$".toRegex())) {
                // Код маркировки меховых изделий
                lot = LotInfo()
                lot.idLot = idLot
                lot.type = LotType.FURS
                lot.onlineValidate = false
                lot.count = 1
            } else if (idLot.length == 150) {
                // A code of exactly 150 characters gets no GTIN or serial, only the raw code.
                lot = LotInfo()
                lot.idLot = idLot
                lot.count = 1
            } else if (idLot.startsWith("01") && idLot.substring(16, 18)
                    .equals("21", ignoreCase = true)
            ) {
                // Layout is "01", a 14-digit GTIN, "21", then the serial. The substring(16, 18)
                // check throws on codes shorter than 18 characters, leaving lot null.
                lot = LotInfo()
                lot.idLot = idLot
                lot.count = 1
                // Codes under 25 characters are rejected even though they matched the prefix.
                if (idLot.length < 25) {
                    lot = null
                } else {
                    lot.GTIN = idLot.substring(2, 16)
                    if (gsBreakPos > -1) {
                        // The serial runs from index 18 up to the first GS. Without a GS it stays
                        // null.
                        lot.serial = idLot.substring(18, gsBreakPos)
                    }
                }
            } else if (idLot.matches("^02\\d{14}.*".toRegex())) {
                // Агрегированный код: разбор по идентификаторам применения GS1
                lot = LotInfo()
                // The code is split on GS, with trailing empty segments dropped. Each segment is
                // read AI by AI, and every step either shortens subCode or empties it, so the loop
                // ends.
                lot.idLot = idLot
                lot.aggregate = true
                for (sub in ArrayList(Arrays.asList(*idLot.split("\u001D".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))) {
                    var subCode = sub
                    while (subCode.isNotEmpty()) {
                        if (subCode.startsWith("02")) {
                            // AI 02 takes 16 characters: the AI plus a 14-digit GTIN.
                            lot.GTIN = subCode.substring(2, 16)
                            subCode = subCode.substring(16)
                        } else if (subCode.startsWith("11")) {
                            // AIs 11 and 17 consume eight characters each. Their six-character
                            // values are not stored.
                            subCode.substring(2, 8)
                            subCode = subCode.substring(8)
                        } else if (subCode.startsWith("10")) {
                            // AI 10 has variable length and ends at GS, so the rest of the segment
                            // is skipped.
                            subCode = ""
                        } else if (subCode.startsWith("21")) {
                            lot.serial = subCode.substring(2)
                            subCode = ""
                        } else if (subCode.startsWith("37")) {
                            // A non-numeric count under AI 37 becomes 0 through parseInt.
                            lot.count = subCode.substring(2).parseInt()
                            subCode = ""
                        } else if (subCode.startsWith("17")) {
                            subCode.substring(2, 8)
                            subCode = subCode.substring(8)
                        } else if (subCode.startsWith("31")) {
                            subCode.substring(2, 4)
                            subCode.substring(4, 10)
                            // AI 31 consumes ten characters: a four-character AI plus six digits.
                            subCode = subCode.substring(10)
                        } else {
                            // Неизвестный идентификатор: дальнейший разбор невозможен
                            subCode = ""
                        }
                    }
                }
            } else if (idLot.startsWith("0") && idLot.length == 29) {
                lot = LotInfo()
                lot.idLot = idLot
                lot.count = 1
                // For a 29-character code starting with "0", the GTIN is characters 0–13, the
                // serial is characters 14–20, and the last eight characters are not read.
                lot.GTIN = idLot.substring(0, 14)
                lot.serial = idLot.substring(14, 21)
            }
        } catch (ignored: Exception) {
        }
        if (lot != null && !TextUtils.isEmpty(lot.GTIN)) {
            // For example, "04601234567890" becomes "4601234567890".
            lot.GTIN = StringUtils.stripStart(lot.GTIN, "0")
        }
        if (gsBreakPos > -1 && lot != null) {
            // gsBreakPos was measured on the stripped code, which is what lot.idLot holds, so the
            // cut lands on the first GS.
            lot.idLot = lot.idLot?.substring(0, gsBreakPos)
        }
        return lot
    }
}
