/*
 * Answers whether a GTIN string appears in a list of technical codes.
 */
package by.evmetia.tsd

object GTIN {
    private var technicalGtins = arrayOf<String>()

    @JvmStatic
    fun isTechnicalGtin(gtin: String): Boolean {
        return technicalGtins.contains(gtin)
    }
}
