/*
 * Converts rows of the "lot" SQLite table to LotEntity objects and back, and looks lots up by lot
 * code or by order number. createTable adds the columns and then a unique index on idLot plus
 * lookup indexes, and stops at the first step that fails. entityFromCursor also fills two values
 * that are not stored as given: aggregation comes from idParent, and GTIN falls back to barcode.
 * documentNumber on the entity is kept in the numberOrder column.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.LotEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class LotDao extends BaseDao<LotEntity> {

    public LotDao() {
        super("lot");
    }

    @Override
    public DB.ExecResult createTable() {
        var result = super.createTable();
        if (!result.result) {
            return result;
        }
        result = addColumn("idLot", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("idParent", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("type", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("barcode", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("gtin", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("serial", "TEXT", "");
        if (!result.result) {
            return result;
        }
        // capacity defaults to 1 for rows inserted without a value.
        result = addColumn("capacity", "REAL", "1");
        if (!result.result) {
            return result;
        }
        result = addColumn("numberOrder", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = createUniqueIndex("idLot", new String[]{"idLot"});
        if (!result.result) {
            return result;
        }
        result = createIndex("idParent", "idParent");
        if (!result.result) {
            return result;
        }
        result = createIndex("barcode", "barcode");
        if (!result.result) {
            return result;
        }
        result = createIndex("serial", "serial");
        return result;
    }

    @Override
    protected ContentValues contentValuesFromEntity(LotEntity item) {
        var values = new ContentValues();
        values.put("idLot", item.idLot);
        values.put("idParent", item.idParent);
        values.put("type", item.type);
        values.put("barcode", item.barcode);
        values.put("gtin", item.GTIN);
        values.put("serial", item.serial);
        values.put("capacity", item.capacity);
        values.put("numberOrder", item.documentNumber);
        return values;
    }

    @Override
    protected LotEntity entityFromCursor(SQLiteCursor cursor, long itemId) {
        LotEntity result = null;
        if (cursor != null) {
            result = new LotEntity();
            result.id = cursor.getLong("_id");
            result.idLot = cursor.getString("idLot", "");
            result.idParent = cursor.getString("idParent", null);
            result.type = cursor.getString("type", "");
            result.aggregation = !StringUtils.isEmpty(result.idParent);
            result.barcode = cursor.getString("barcode", "");
            result.GTIN = cursor.getString("gtin", null);
            if (StringUtils.isEmpty(result.GTIN)) {
                result.GTIN = result.barcode;
            }
            result.serial = cursor.getString("serial", "");
            result.capacity = cursor.getDouble("capacity");
            result.documentNumber = cursor.getString("numberOrder", "");
        }
        return result;
    }

    /**
     * A null idLot returns null without querying. Only the text before the first group separator
     * is matched, so "ABC" followed by the separator and "91XYZ" is looked up as "ABC". The cursor
     * is closed whether or not a row was found.
     */
    public LotEntity getEntityByIdLot(String idLot) {
        if (idLot == null) {
            return null;
        }
        LotEntity result = null;
        // cut the code at the first group separator (0x1D)
        int ind = idLot.indexOf(29);
        if (ind > -1) {
            idLot = StringUtils.left(idLot,ind);
        }
        SQLiteCursor cursor = database().query(tableName(), null, String.format("%s = ?", "idLot"),
                new String[]{String.valueOf(idLot)}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = entityFromCursor(cursor, 0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns every lot whose numberOrder equals orderNumber, or null rather than an empty list
     * when there are none. No sort order is given, so the order of the rows is up to SQLite.
     */
    public List<LotEntity> getEntitiesByOrderNumber(String orderNumber) {
        List<LotEntity> result = null;
        SQLiteDatabase database = DB.getInstance().getDatabase();
        SQLiteCursor cursor = database.query(
                tableName(), null,
                "numberOrder = ?",
                new String[]{orderNumber},
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = new ArrayList<>();
            do {
                var entity = entityFromCursor(cursor, 0);
                if (entity != null) {
                    result.add(entity);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
