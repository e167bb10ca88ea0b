/*
 * Keeps rows of the "unitload" table, each tying a unit code and barcode to an order number, an
 * SKU barcode, a quantity and a scanned flag. createTable builds the schema, and the two
 * converters map rows to and from UnitLoadEntity. Queries are built with SelectionBuilder and
 * handed to the base getEntity and getEntities. confirmScan loads the matching rows, changes their
 * flag and writes each one back by its id.
 */
package by.evmetia.tsd.data.database.dao

import android.content.ContentValues
import by.evmetia.tsd.data.database.DB
import by.evmetia.tsd.data.database.entity.UnitLoadEntity
import java.util.Collections
import org.apache.commons.lang3.StringUtils
import org.sqlite.database.sqlite.SQLiteCursor

class UnitLoadDao : BaseDao<UnitLoadEntity>("unitload") {

    /**
     * The same short-circuit chain as the other tables: the first failure is returned. scanned
     * defaults to 0, so new rows start unscanned. Only plain indexes are created, so code and
     * barcode values may repeat.
     */
    override fun createTable(): DB.ExecResult {
        var result = super.createTable()
        if (!result.result) return result

        result = addColumn("code", "TEXT", null)
        if (!result.result) return result

        result = addColumn("barcode", "TEXT", null)
        if (!result.result) return result

        result = addColumn("numberOrder", "TEXT", null)
        if (!result.result) return result

        result = addColumn("skuBarcode", "TEXT", null)
        if (!result.result) return result

        result = addColumn("skuQuantity", "REAL", null)
        if (!result.result) return result

        result = addColumn("scanned", "INTEGER", "0")
        if (!result.result) return result

        result = createIndex("code", "code")
        if (!result.result) return result

        result = createIndex("barcode", "barcode")
        if (!result.result) return result

        result = createIndex("numberOrder", "numberOrder")
        if (!result.result) return result

        result = createIndex("skuBarcode", "skuBarcode")
        if (!result.result) return result

        return result
    }

    /**
     * scanned is stored as an INTEGER, and only the value 1 becomes true. 0, 2 or the default all
     * read as false.
     */
    override fun entityFromCursor(cursor: SQLiteCursor?, selectionColumns: Long): UnitLoadEntity? {
        val entity: UnitLoadEntity?
        if (cursor != null) {
            entity = UnitLoadEntity()
            entity.id = cursor.getLong("_id")
            entity.codeUnit = cursor.getString("code", null)
            entity.barcodeUnit = cursor.getString("barcode", null)
            entity.order = cursor.getString("numberOrder", null)
            entity.barcode = cursor.getString("skuBarcode", null)
            entity.quantity = cursor.getDouble("skuQuantity", null)
            val scan = cursor.getInt("scanned", 0)
            entity.scanned = scan != null && scan == 1
        } else entity = null
        return entity
    }

    /**
     * scanned is written as 1 only when the entity's flag is true. A null entity stores 0 and
     * nulls for the other columns.
     */
    override fun contentValuesFromEntity(entity: UnitLoadEntity?): ContentValues {
        val values = ContentValues()
        values.put("code", entity?.codeUnit)
        values.put("barcode", entity?.barcodeUnit)
        values.put("numberOrder", entity?.order)
        values.put("skuBarcode", entity?.barcode)
        values.put("skuQuantity", entity?.quantity)
        values.put("scanned", if (entity?.scanned == true) 1 else 0)
        return values
    }

    /**
     * Matches on the unit "barcode" column, not skuBarcode. When orderNumber is null, the order
     * filter is left out, so rows with this barcode in every order are updated. Each row is
     * written separately through update by its id.
     */
    fun confirmScan(orderNumber: String?, barcode: String?, scanned: Boolean) {
        val builder =  SelectionBuilder()
        if (orderNumber != null)
            builder.and("numberOrder = ?", orderNumber)
        builder.and("barcode = ?", barcode)
        val entities = getEntities(builder.selection(), builder.selectionArgs(), null, null, null)
        if (entities != null) {
            for (entity in entities) {
                entity.scanned = scanned
                update(entity, entity.id)
            }
        }
    }

    /**
     * Searches the "code" column even though the parameter is named unitBarcode. A null or empty
     * value returns null without running a query.
     */
    fun getEntityByUnitBarcode(unitBarcode: String?): UnitLoadEntity? {
        if (unitBarcode.isNullOrEmpty()) return null
        val builder =  SelectionBuilder()
        builder.and("code = ?", unitBarcode)

        return getEntity(builder.selection(), builder.selectionArgs())
    }

    /**
     * StringUtils.split drops empty tokens, so "A,,B" gives [A, B] and the placeholders "?,?". The
     * selection becomes "numberOrder IN (?,?)" with each order as its own argument. groupBy is
     * passed through unchanged together with "barcode".
     */
    fun getEntitiesByOrders(orderNumbers: String, groupBy: String?): List<UnitLoadEntity>? {
        val splitOrders = StringUtils.split(orderNumbers, ",").asList()
        val p = Collections.nCopies(splitOrders.size, "?").joinToString(",")
        val countBuilder = SelectionBuilder()
        countBuilder.and("numberOrder IN (${p})", splitOrders)
        return getEntities(countBuilder.selection(), countBuilder.selectionArgs(), groupBy, null, "barcode")
    }

    /**
     * Matches the unit barcode column. Null or empty input returns null without querying.
     */
    fun getEntityByBarcode(barcode: String?): UnitLoadEntity? {
        if (barcode.isNullOrEmpty()) return null
        val builder =  SelectionBuilder()
        builder.and("barcode = ?", barcode)

        return getEntity(builder.selection(), builder.selectionArgs())
    }

    /**
     * Builds the same IN clause as getEntitiesByOrders and adds "AND skuBarcode = ?", so the SKU
     * is only found within the listed orders. A single entity is returned through getEntity.
     */
    fun getEntityByBarcodeOrders(orderNumbers: String, skuBarcode: String): UnitLoadEntity? {
        val splitOrders = StringUtils.split(orderNumbers, ",").asList()
        val p = Collections.nCopies(splitOrders.size, "?").joinToString(",")
        val countBuilder = SelectionBuilder()
        countBuilder.and("numberOrder IN (${p})", splitOrders)
        countBuilder.and("skuBarcode = ?", skuBarcode)
        return getEntity(countBuilder.selection(), countBuilder.selectionArgs())
    }

    companion object

}
