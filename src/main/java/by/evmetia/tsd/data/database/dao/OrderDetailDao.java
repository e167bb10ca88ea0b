/*
 * Maps the goods-line columns of the zayavki table to OrderDetailEntity objects; OrderDao reads
 * these same rows as order headers. getDetailsByNumberOrder selects the lines of one or more order
 * numbers, merges rows that share a barcode and maps each group through entityFromCursor. Writing
 * covers only barcode, quantity and price.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.StringExtentionsKt;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteCursor;

public class OrderDetailDao extends BaseDao<OrderDetailEntity> {

    public OrderDetailDao() {
        super("zayavki");
    }

    @Override
    protected ContentValues contentValuesFromEntity(OrderDetailEntity entity) {
        ContentValues cv = new ContentValues();

        cv.put("barcode", entity.barcode);
        cv.put("quant", entity.quantity);
        cv.put("price", entity.price);
        return cv;
    }

    @Override
    protected OrderDetailEntity entityFromCursor(SQLiteCursor cursor, long id) {
        OrderDetailEntity entity = null;
        if (cursor != null) {
            entity = new OrderDetailEntity();
            entity.id = cursor.getLong("_id");

            entity.barcode = cursor.getString("barcode", "");

            entity.quantity = cursor.getDouble("quant");
            entity.price = cursor.getDouble("price");

            // The optional quantity limits are read as text, so a null or empty column leaves
            // quantityMin and quantityMax at whatever the entity already holds instead of 0. The
            // price limits, by contrast, are read directly as doubles.
            String strQuant = cursor.getString("minquant", null);
            String strQuantMax = cursor.getString("maxquant", null);
            if (!TextUtils.isEmpty(strQuant)) {
                entity.quantityMin = StringExtentionsKt.parseDouble(strQuant);
            }

            if (!TextUtils.isEmpty(strQuantMax)) {
                entity.quantityMax = StringExtentionsKt.parseDouble(strQuantMax);
            }

            entity.priceMin = cursor.getDouble("minprice");
            entity.priceMax = cursor.getDouble("maxprice");
            String strDateMin = cursor.getString("mindate1", "");
            String strDateMax = cursor.getString("maxdate1", "");
            // Two date ranges sit at index 1 and 2 of dateMin and dateMax, and both are parsed as
            // year-month-day.
            entity.dateMin[1] = DateExtentions.parseDate(strDateMin, DateExtentions.FORMAT_YYYY_MM_DD);
            entity.dateMax[1] = DateExtentions.parseDate(strDateMax, DateExtentions.FORMAT_YYYY_MM_DD);
            strDateMin = cursor.getString("mindate2", "");
            strDateMax = cursor.getString("maxdate2", "");
            entity.dateMin[2] = DateExtentions.parseDate(strDateMin, DateExtentions.FORMAT_YYYY_MM_DD);
            entity.dateMax[2] = DateExtentions.parseDate(strDateMax, DateExtentions.FORMAT_YYYY_MM_DD);

            entity.field[1] = cursor.getString("pos_field1", "");
            entity.field[2] = cursor.getString("pos_field2", "");
            entity.field[3] = cursor.getString("pos_field3", "");

            entity.foreground_color = cursor.getString("color", "");
            // background_color falls back to null rather than an empty string like color, so a
            // missing value stays distinguishable from an empty one.
            entity.background_color = cursor.getString("background_color", null);

            entity.idLoadUnit = cursor.getString("unit_load", null);//грузовое место
            entity.trustAcceptPercent = cursor.getDouble("trust_accept_percent");
        }
        return entity;
    }

    public List<OrderDetailEntity> getDetailsByNumberOrder(String strNumbers, String where, String[] selectionArgs) {
        // The whole column list is a single string in a one-element array and is passed through as
        // the select list. quant, minquant and maxquant are summed over the group. The other
        // columns come from one row of the group, as SQLite does for bare columns in a GROUP BY.
        String[] columns = {"z._id,\n" +
                "z.barcode,\n" +
                "sum(z.quant) as quant,\n" +
                "sum(z.minquant) as minquant,\n" +
                "sum(z.maxquant) as maxquant,\n" +
                "z.price,\n" +
                "z.minprice,\n" +
                "z.maxprice,\n" +
                "z.mindate1,\n" +
                "z.maxdate1,\n" +
                "z.mindate2,\n" +
                "z.maxdate2,\n" +
                "z.pos_field1,\n" +
                "z.pos_field2,\n" +
                "z.pos_field3,\n" +
                "z.color,\n" +
                "z.background_color,\n" +
                "z.unit_load,\n" +
                "z.trust_accept_percent\n"};

        List<OrderDetailEntity> entities = null;

        String cond = DB.join(strNumbers);

        String selection = String.format("z.num IN (%s)", cond);

        // The caller's where is added with AND and is where selectionArgs are bound. The goods
        // join makes alias g available to that condition.
        if (!TextUtils.isEmpty(where)) {
            selection = selection + " AND " + where;
        }

        String from = "zayavki z LEFT JOIN goods g ON z.barcode = g.barcode";

        // Grouping by barcode merges the same item across all listed orders: barcode X with quant
        // 3 in one order and 2 in another yields one entity with quant 5. Groups are ordered by
        // z._id, and the result is null when there are no rows.
        SQLiteCursor cursor = DB.getInstance().getDatabase()
                .query(from, columns, selection, selectionArgs, "z.barcode", null, "z._id");

        OrderDetailEntity entity;
        if (cursor != null && cursor.moveToFirst()) {
            entities = new ArrayList<>();
            do {
                entity = entityFromCursor(cursor, 0);
                if (entity != null) {
                    entities.add(entity);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return entities;
    }

}
