/*
 * Converts rows of the "goods" SQLite table to GoodsEntity objects and back, and finds goods by
 * barcode, main barcode or GTIN. createTable builds on the base table by adding the columns and
 * then the indexes, and stops at the first step that fails. Reads go through entityFromCursor and
 * writes through contentValuesFromEntity, so the two must stay in step column by column.
 * fetchFirstEntity tries several barcode variants in turn through getEntityByBarcode, then falls
 * back to a prefix match. writeGoods stores an item under its barcode and, when it has one, under
 * its main barcode too, inserting first and updating when the insert reports -1.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;

import by.evmetia.tsd.GTIN;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.model.GoodsFlags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class GoodsDao extends BaseDao<GoodsEntity> {
    public GoodsDao() {
        super("goods");
    }

    @Override
    public DB.ExecResult createTable() {
        // Each step runs only if the one before succeeded. The first failing ExecResult is
        // returned as is, so the columns and indexes after it are not created in that call.
        var result = super.createTable();
        if (!result.result) {
            return result;
        }
        result = addColumn("barcode", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("gtin", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("naim", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("price", "REAL", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("quant", "REAL", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("quant_defect", "REAL", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("weight", "TEXT", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("split", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("fld1", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("fld2", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("fld3", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("fld4", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("fld5", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("image", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("main_barcode", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("color", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("background_color", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("ticket_data", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("country", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("flags", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("id_category", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("unit", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("capacity", "REAL", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("trust_accept_percent", "REAL", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("lot_type", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("ukz", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("name_ukz_type", "TEXT", null);
        if (!result.result) {
            return result;
        }

        // The unique index on barcode makes a second insert of an existing barcode conflict.
        // writeGoods relies on this: the ignored insert returns -1, and it then updates instead.
        result = createUniqueIndex("barcode", new String[]{"barcode"});
        if (!result.result) {
            return result;
        }

        result = createIndex("gtin", "gtin");
        if (!result.result) {
            return result;
        }
        result = createIndex("naim", "naim");
        if (!result.result) {
            return result;
        }
        result = createIndex("id_category", "id_category");
        return result;
    }

    @Override
    public void dropTable() {
        super.dropTable();
    }

    @Override
    protected ContentValues contentValuesFromEntity(GoodsEntity item) {
        var values = new ContentValues();
        values.put("barcode", item.barcode);
        values.put("gtin", item.GTIN);
        values.put("naim", item.name);
        values.put("price", item.price);
        values.put("quant", item.quant);
        values.put("quant_defect", item.quantDefect);
        // The weight column is TEXT, so the boolean is written as the string "1" or "0". split and
        // ukz use INTEGER 1 or 0 instead, and entityFromCursor decodes each format the same way it
        // was written.
        values.put("weight", item.weight ? "1" : "0");
        values.put("split", item.split ? 1 : 0);
        values.put("fld1", item.field[1]);
        values.put("fld2", item.field[2]);
        values.put("fld3", item.field[3]);
        values.put("fld4", item.field[4]);
        values.put("fld5", item.field[5]);
        values.put("image", item.image);
        values.put("main_barcode", item.mainBarcode);
        values.put("color", item.foregroundColor);
        values.put("background_color", item.backgroundColor);
        values.put("ticket_data", item.ticket_data);
        values.put("country", item.country);
        values.put("id_category", item.idCategory);
        values.put("unit", item.unit);
        values.put("capacity", item.capacity);
        values.put("flags", item.flags);
        values.put("trust_accept_percent", item.trustAcceptPercent);
        values.put("lot_type", item.lotType);
        values.put("ukz", item.ukz ? 1 : 0);
        values.put("name_ukz_type", item.nameUkzType);
        return values;
    }

    @Override
    protected GoodsEntity entityFromCursor(SQLiteCursor cursor, long rowId) {
        GoodsEntity entity = null;
        if (cursor != null) {
            entity = new GoodsEntity();
            entity.id = cursor.getLong("_id");
            entity.barcode = cursor.getString("barcode", "");
            entity.GTIN = cursor.getString("gtin", "");
            entity.name = cursor.getString("naim", "");
            entity.price = cursor.getDouble("price");
            entity.quant = cursor.getDouble("quant");
            entity.quantDefect = cursor.getDouble("quant_defect", null);
            entity.weight = cursor.getString("weight", "0").equalsIgnoreCase("1");
            entity.split = cursor.getInt("split", 0) == 1;
            entity.field[1] = cursor.getString("fld1", "");
            entity.field[2] = cursor.getString("fld2", "");
            entity.field[3] = cursor.getString("fld3", "");
            entity.field[4] = cursor.getString("fld4", "");
            entity.field[5] = cursor.getString("fld5", "");
            entity.image = cursor.getString("image", "");
            entity.mainBarcode = cursor.getString("main_barcode", "");
            entity.foregroundColor = cursor.getString("color", "");
            entity.backgroundColor = cursor.getString("background_color", null);
            entity.ticket_data = cursor.getString("ticket_data", "");
            entity.country = cursor.getString("country", "");
            entity.idCategory = cursor.getString("id_category", null);
            entity.unit = cursor.getString("unit", "");
            entity.capacity = cursor.getDouble("capacity");
            entity.flags = cursor.getLong("flags");
            // Rebuilding flag from the loaded bits keeps flag and flags consistent on every entity
            // read from the database.
            entity.flag = new GoodsFlags(entity.flags);
            entity.trustAcceptPercent = cursor.getDouble("trust_accept_percent");
            entity.lotType = cursor.getString("lot_type", null);
            entity.ukz = cursor.getInt("ukz", 0) == 1;
            entity.nameUkzType = cursor.getString("name_ukz_type", null);
        }
        return entity;
    }

    /**
     * Exact match with limit "1", so at most one row is read. The result is null when nothing
     * matches, and the cursor is closed on both paths.
     */
    public GoodsEntity getEntityByBarcode(String barcode) {
        GoodsEntity result = null;
        SQLiteCursor cursor = DB.getInstance().getDatabase().query(
                tableName(),
                null,
                String.format("%s = ?", "barcode"),
                new String[]{barcode},
                null, null, null, "1"
        );
        if (cursor != null && cursor.moveToFirst()) {
            result = entityFromCursor(cursor, 0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Prefix match: the value plus "%" under LIKE, so "123" matches a stored "1234567". No sort
     * order is given, so if several rows share the prefix, which one comes back is up to SQLite. A
     * "%" or "_" inside the value also acts as a wildcard.
     */
    public GoodsEntity getEntityLikeBarcode(String barcode) {
        GoodsEntity result = null;
        SQLiteCursor cursor = DB.getInstance().getDatabase().query(
                tableName(),
                null,
                String.format("%s like ?", "barcode"),
                new String[]{barcode + "%"},
                null, null, null, "1"
        );
        if (cursor != null && cursor.moveToFirst()) {
            result = entityFromCursor(cursor, 0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null rather than an empty list when no row matches. A null limit becomes a null
     * limit string, which means no limit.
     */
    public List<GoodsEntity> getEntitiesList(String selection, String[] selectionArgs, String sortOrder, Long limit) {
        List<GoodsEntity> result = null;
        SQLiteCursor cursor = DB.getInstance().getDatabase().query(tableName(), null, selection, selectionArgs,
                null, null, sortOrder, limit != null ? limit.toString() : null);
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

    /**
     * Uses SelectionBuilder to look for the same value in barcode, main_barcode and gtin, with
     * results ordered by naim.
     */
    public List<GoodsEntity> getEntitiesByBarcode(String barcode) {
        var builder = new BaseDao.SelectionBuilder();
        builder.and(String.format("%s = ?", "barcode"), barcode);
        builder.or(String.format("%s = ?", "main_barcode"), barcode);
        builder.or(String.format("%s = ?", "gtin"), barcode);
        return getEntities(builder.selection(), builder.selectionArgs(), null, null, "naim");
    }

    /**
     * Collects the barcode of every row whose gtin equals the argument. Returns null when
     * getEntities returns null.
     */
    public List<String> getBarcodesByGTIN(String gtin) {
        var builder = new BaseDao.SelectionBuilder();
        builder.and(String.format("%s = ?", "gtin"), gtin);
        var list = getEntities(builder.selection(), builder.selectionArgs(), null, null, "naim");
        if (list != null) {
            return list.stream().map(itm -> itm.barcode).collect(Collectors.toCollection(ArrayList::new));
        }
        return null;
    }

    /**
     * barcode must not be null, because its length is read first. Candidates are tried in list
     * order, and the first hit wins. For example, "4810000000011" (13 characters) tries itself,
     * then "481000000001" without its last character. An 8-character code likewise tries its first
     * 7 characters.
     */
    public GoodsEntity fetchFirstEntity(String barcode) {
        var list = new ArrayList<String>();
        list.add(barcode);
        if (barcode.length() == 13) {
            list.add(barcode.substring(0, 12));
        }
        if (barcode.length() == 8) {
            list.add(barcode.substring(0, 7));
        }
        var tmpBarcode = barcode;
        // Each padded step is added, not only the final six-character form. For example, "123"
        // adds "0123", "00123" and "000123" after "123" itself.
        while (tmpBarcode.length() < 6) {
            tmpBarcode = "0" + tmpBarcode;
            list.add(tmpBarcode);
        }
        GoodsEntity goodsEntity = null;
        for (String b : list) {
            goodsEntity = getEntityByBarcode(b);
            if (goodsEntity != null) {
                break;
            }
        }
        // For a 13-character barcode the padding loop never runs, so tmpBarcode still equals
        // barcode. The fallback is therefore a prefix search on its first 12 characters.
        if (goodsEntity == null && barcode.length() == 13) {
            goodsEntity = getEntityLikeBarcode(tmpBarcode.substring(0, 12));
        }
        return goodsEntity;
    }

    /**
     * The row is found by oriBarcode, not by item.barcode, so this update can also change the
     * stored barcode.
     */
    public void update(GoodsEntity item, String oriBarcode) {
        var contentValues = contentValuesFromEntity(item);
        DB.getInstance().getDatabase().update(tableName(), contentValues, String.format("%s = ?", "barcode"), new String[]{oriBarcode});
    }

    /**
     * mainBarcode must not be null, since isEmpty is called on it. This method changes item: after
     * a call with a main barcode, item.barcode holds that main barcode and item.mainBarcode is "".
     * For example, barcode "A" with mainBarcode "B" gives a row "A" whose main_barcode is "B",
     * plus a row "B" with an empty main_barcode.
     */
    public void writeGoods(GoodsEntity item) {
        var oriBarcode = item.barcode;
        var res = insert(item, SQLiteDatabase.CONFLICT_IGNORE);
        if (res == -1) {
            update(item, oriBarcode);
        }
        if (!item.mainBarcode.isEmpty()) {
            oriBarcode = item.mainBarcode;
            item.barcode = item.mainBarcode;
            item.mainBarcode = "";
            res = insert(item, SQLiteDatabase.CONFLICT_IGNORE);
            if (res == -1) {
                update(item, oriBarcode);
            }
        }
    }

    /**
     * A technical GTIN passes without any lookup, and an empty or null gtin fails. Otherwise the
     * barcode, main barcode and GTIN of every row matching barcode are pooled, and gtin must be
     * one of them. For example, barcode "X" stored with gtin "G" gives the pool {"X", "G"}, so "G"
     * returns true.
     */
    public boolean checkBarcodeGtin(String barcode, String gtin) {
        if (GTIN.isTechnicalGtin(gtin)) {
            return true;
        }
        Set<String> pool = new HashSet<String>();
        if (!StringUtils.isEmpty(gtin)) {
            var items = getEntitiesByBarcode(barcode);
            for (GoodsEntity item : items) {
                if (!StringUtils.isEmpty(item.barcode)) {
                    pool.add(item.barcode);
                }
                if (!StringUtils.isEmpty(item.mainBarcode)) {
                    pool.add(item.mainBarcode);
                }
                if (!StringUtils.isEmpty(item.GTIN)) {
                    pool.add(item.GTIN);
                }
            }
            return pool.contains(gtin);
        }
        return false;
    }
}
