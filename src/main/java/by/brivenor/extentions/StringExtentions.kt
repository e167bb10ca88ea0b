package by.brivenor.extentions

/**
 * Parses numbers leniently. Failures return 0 instead of throwing.
 */
fun String.parseDouble(): Double {
    return try {
        // A comma decimal separator is accepted, so "1,5" parses to 1.5.
        replace(',', '.').toDouble()
    } catch (e: NumberFormatException) {
        0.0
    }
}

fun String.parseInt(): Int {
    return try {
        toInt()
    } catch (e: NumberFormatException) {
        0
    }
}
