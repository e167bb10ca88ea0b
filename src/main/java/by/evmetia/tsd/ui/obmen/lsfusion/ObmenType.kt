/*
 * Maps integer codes to data formats, and valueOf returns null for unknown codes.
 */
package by.evmetia.tsd.ui.obmen.lsfusion

enum class ObmenType(val value: Int) {
  SQLite(0), CSV(1), XML(2), JSON(3);
  companion object {
    fun valueOf(value: Int): ObmenType? {
      return entries.find { it.value == value }
    }
  }
}
