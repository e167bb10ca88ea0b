/*
 * Formats Double values as display strings. Currency and quantity go through one DecimalFormat
 * helper that keeps a '.' decimal point and drops trailing zeros but keeps at least one decimal
 * digit. formatTrim uses String.format with the default locale instead.
 */
package by.brivenor.extentions

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun Double.formatCurrency() = formatNumber(2, trimSeparators = false)

/**
 * Builds the pattern "#,###." plus one '0' per digit. For example, digits 2 gives "#,###.00", so
 * 100.0 formats to "100.00", is trimmed to "100." and is returned as "100.0".
 */
private fun Double.formatNumber(digits: Int, trimSeparators: Boolean): String {
    val decimals = StringBuilder("#,###.")
    for (i in 1..digits) {
        decimals.append("0")
    }
    // Only the decimal separator is overridden here, so the grouping separator still comes from
    // the default locale.
    val symbols = DecimalFormatSymbols(Locale.getDefault())
    symbols.decimalSeparator = '.'
    val formatter = DecimalFormat(decimals.toString(), symbols)
    formatter.minimumIntegerDigits = 1
    var number = formatter.format(this)
    var trim = number.trimEnd('0')
    trim = if (trimSeparators) trim.trimEnd(',').trimEnd('.')
    else (if (trim.endsWith('.') || trim.endsWith(',')) "${trim}0" else trim)
    return trim
}

fun Double.formatQuantity() = formatNumber(3, trimSeparators = false)

fun Double.formatTrim(digits: Int) =
    String.format("%.${digits}f", this).let { if (digits > 0) it.trimEnd('0').trimEnd(',').trimEnd('.') else it }
