/*
 * Stores price rows keyed by the post and barcode columns, creates the table schema on demand and
 * reads single rows by that pair. Each row read is filled in with the matching AnaDao record for
 * its post value and the GoodsDao record for its barcode. Reading one row therefore runs two
 * further queries.
 */
package by.evmetia.tsd.data.database.dao;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.AssortmentEntity;

import org.sqlite.database.sqlite.SQLiteCursor;

public class AssortmentDao extends  BaseDao<AssortmentEntity> {
    public AssortmentDao() {
        super("assort");
    }

    /**
     * join is ignored. The post column is read into idSupplier and then resolved through
     * AnaDao.getEntityByAna, which returns null for an empty value without querying. A new DAO of
     * each kind is built for every row mapped.
     */
    @Override
    protected AssortmentEntity entityFromCursor(SQLiteCursor cursor, long join) {
        AssortmentEntity assortment = null;

        if (null != cursor) {
            assortment = new AssortmentEntity();
            assortment.id = cursor.getLong("_id");
            assortment.barcode = cursor.getString("barcode", "");
            assortment.price = cursor.getDouble("price");
            assortment.minPrice = cursor.getDouble("minprice");
            assortment.maxpPice = cursor.getDouble("maxprice");
            assortment.quant = cursor.getDouble("quant");
            assortment.idSupplier = cursor.getString("post", "");

            assortment.supplier = new AnaDao().getEntityByAna(assortment.idSupplier);
            assortment.goods = new GoodsDao().getEntityByBarcode(assortment.barcode);
        }

        return assortment;
    }

    @Override
    public DB.ExecResult createTable() {
        DB.ExecResult result = super.createTable();
        if (!result.result)
        {
            return result;
        }

        // This follows the same add-then-stop-on-first-failure chain as the other DAOs. Rerunning
        // it is harmless because re-adding an existing column counts as success.
        result = addColumn("post", "TEXT", "");
        if (!result.result)
        {
            return result;
        }

        result = addColumn("barcode", "TEXT", "");
        if (!result.result)
        {
            return result;
        }

        result = addColumn("price", "REAL", "0");
        if (!result.result)
        {
            return result;
        }

        result = addColumn("minprice", "REAL", "0");
        if (!result.result)
        {
            return result;
        }

        result = addColumn("maxprice", "REAL", "0");
        if (!result.result)
        {
            return result;
        }

        result = addColumn("quant", "REAL", "0");
        if (!result.result)
        {
            return result;
        }

        // The index is named assort_k and keeps one row per post and barcode pair.
        result = createUniqueIndex("k", new String[]{"post", "barcode"});
        if (!result.result)
        {
            return result;
        }

        return result;
    }

    /**
     * Matches post and barcode exactly. The unique index means at most one row can match, and null
     * is returned when none does.
     */
    public AssortmentEntity getAssortmentByBarcode(String nums, String barcode) {
        SQLiteCursor cursor = DB.getInstance()
                .getDatabase()
                .query(
                        tableName(),
                        null,
                        "post=? and barcode=?",
                        new String[] { nums, barcode },
                        null,
                        null,
                        null);

        AssortmentEntity assortment = null;

        if ((null != cursor) && cursor.moveToFirst()) {
            assortment = entityFromCursor(cursor, 0);
        }

        if (null != cursor)
            cursor.close();

        return assortment;
    }
}
