/*
 * Plain mutable holder for one load unit: codes, barcodes, order, quantity and scanned flag, all
 * nullable.
 */
package by.evmetia.tsd.data.database.entity

class UnitLoadEntity(var id: Long? = null, var codeUnit: String? = null,
                     var barcodeUnit: String? = null, var order: String? = null,
                     var barcode: String? = null, var quantity: Double? = null,
                     var scanned: Boolean? = null)
