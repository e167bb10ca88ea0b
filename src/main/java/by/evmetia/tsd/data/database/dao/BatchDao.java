/*
 * Persists batch rows keyed by idbatch and barcode, builds the table on demand, and reads the
 * batches for a barcode either as a count or as an ordered list. Dates are converted with
 * DateExtentions and FORMAT_YYYY_MM_DD in both directions, so they are stored as formatted text.
 * Each mapped row also loads its supplier through AnaDao from the idsupplier column, which costs
 * one more query per row.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.BatchEntity;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteCursor;

public class BatchDao extends BaseDao<BatchEntity> {
    public BatchDao() {
        super("batch");
    }

    /**
     * join is ignored. The date is parsed from its stored text with the same format that
     * contentValuesFromEntity uses to write it.
     */
    @Override
    protected BatchEntity entityFromCursor(SQLiteCursor cursor, long join) {
        BatchEntity entity = null;

        if (null != cursor) {
            entity = new BatchEntity();
            entity.id = cursor.getLong("_id");
            entity.idBatch = cursor.getString("idbatch", "");
            entity.number = cursor.getString("number", "");
            entity.date = DateExtentions.parseDate(cursor.getString("date", ""), DateExtentions.FORMAT_YYYY_MM_DD);
            entity.barcode = cursor.getString("barcode", "");
            entity.idSupplier = cursor.getString("idsupplier", "");
            entity.supplier = new AnaDao().getEntityByAna(entity.idSupplier);
            entity.price = cursor.getDouble("price");
            entity.extra = cursor.getString("extrafield", "");
        }

        return entity;
    }

    /**
     * _id is left out so SQLite assigns it. Because of the unique index on idbatch and barcode,
     * the inherited insert replaces any batch already stored under the same pair.
     */
    @Override
    protected ContentValues contentValuesFromEntity(BatchEntity entity) {
        ContentValues values = new ContentValues();

        values.put("idbatch", entity.idBatch);
        values.put("number", entity.number);
        values.put("date", DateExtentions.toString(entity.date, DateExtentions.FORMAT_YYYY_MM_DD));
        values.put("barcode", entity.barcode);
        values.put("idsupplier", entity.idSupplier);
        values.put("price", entity.price);
        values.put("extrafield", entity.extra);

        return values;
    }

    @Override
    public DB.ExecResult createTable() {
        // Columns are added in sequence after the base table, and the first real failure is
        // returned at once. Rerunning on an existing table only adds the missing columns.
        DB.ExecResult result = super.createTable();
        if (!result.result) {
            return result;
        }

        result = addColumn("idbatch", "TEXT", "");
        if (!result.result) {
            return result;
        }

        result = addColumn("number", "TEXT", "");
        if (!result.result) {
            return result;
        }

        result = addColumn("date", "TEXT", "");
        if (!result.result) {
            return result;
        }

        result = addColumn("barcode", "TEXT", "");
        if (!result.result) {
            return result;
        }

        result = addColumn("idsupplier", "TEXT", "");
        if (!result.result) {
            return result;
        }

        result = addColumn("price", "REAL", "0");
        if (!result.result) {
            return result;
        }

        result = addColumn("extrafield", "TEXT", "");
        if (!result.result) {
            return result;
        }

        // The index is named batch_k and allows only one row per idbatch and barcode pair.
        result = createUniqueIndex("k", new String[]{"idbatch", "barcode"});
        if (!result.result) {
            return result;
        }

        return result;
    }

    /**
     * Returns 0 without querying for a null or empty barcode. Otherwise it counts through a
     * count(*) projection, which always returns a single row, and the value is read from column 0.
     */
    public int getBatchCount(String barcode) {

        int count = 0;

        if (TextUtils.isEmpty(barcode))
            return count;

        SQLiteCursor cursor = DB.getInstance()
                .getDatabase()
                .query(
                        tableName(),
                        new String[]{"count(*)"},
                        String.format("%s = ?", "barcode"),
                        new String[] {barcode},
                        null,
                        null,
                        null);

        if ((null != cursor) && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        if (null != cursor)
            cursor.close();

        return count;
    }

    /**
     * Returns null for an empty barcode or when no row matches. Without an order, rows are sorted
     * by the date column descending, which compares the stored date text. A non-empty order
     * replaces that clause entirely.
     */
    public List<BatchEntity> getListByBarcode(String barcode, String order) {

        List<BatchEntity> data = null;

        if (TextUtils.isEmpty(barcode))
            return data;

        String sortOrder = String.format("%s DESC", "date");
        if (!TextUtils.isEmpty(order))
            sortOrder = order;

        SQLiteCursor cursor = DB.getInstance()
                .getDatabase()
                .query(
                        tableName(),
                        null,
                        String.format("%s = ?", "barcode"),
                        new String[] {barcode},
                        null,
                        null,
                        sortOrder);

        if ((null != cursor) && cursor.moveToFirst()) {
            data = new ArrayList<>();

            do
            {
                BatchEntity entity = entityFromCursor(cursor, 0 );
                if (null != entity)
                    data.add(entity);
            }
            while (cursor.moveToNext());
        }

        if (null != cursor)
            cursor.close();

        return data;
    }
}
