/*
 * Reads and writes order rows of the zayavki table, where each row carries both the order header
 * (date, number, supplier, operation types) and one goods line. OrderDetailDao reads the line
 * columns of these same rows. Queries here collapse the lines into one row per date, number and
 * supplier with GROUP BY dv,num,post, then map each row to an OrderEntity through
 * entityFromCursor, which also loads the supplier and categories through AnaDao and CategoryDao.
 * The list queries return null rather than an empty list when nothing matches, and every cursor is
 * closed before returning.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.global.SimpleArrayList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class OrderDao extends BaseDao<OrderEntity> {

    /**
     * Lists each supplier from ana that has at least one row in zayavki, sorted by name; DISTINCT
     * keeps one entry per code and name even though an order spans many rows.
     */
    public SimpleArrayList getSuppliersSimpleList() {
        String sql = String.format("select DISTINCT a.ana, a.naim from ana a join zayavki z on a.ana = z.post order by a.naim");
        return _getSuppliersSimpleList(sql);
    }

    public SimpleArrayList getSuppliersSimpleList(String findText) {
        // апострофы экранируются, чтобы не ломать строковый литерал SQL
        String escaped = findText == null ? null : findText.replace("'", "''");
        // Matches suppliers whose code starts with the text, because the second %s appends the
        // LIKE wildcard: AB becomes like 'AB%'.
        String sql = String.format("select DISTINCT a.ana, a.naim from ana a join zayavki z on a.ana = z.post where a.ana like '%s%s' order by a.naim", escaped, "%");
        return _getSuppliersSimpleList(sql);
    }

    /**
     * Shared cursor walk for both supplier queries. Rows that AnaDao.simpleEntityFromCursor maps
     * to null are skipped, and res stays null unless the query returns at least one row.
     */
    private SimpleArrayList _getSuppliersSimpleList(String sql) {
        SimpleArrayList res = null;

        SQLiteDatabase db = DB.getInstance().getDatabase();
        SQLiteCursor cursor = db.rawQuery(sql, null);

        if (cursor != null && cursor.moveToFirst()) {
            res = new SimpleArrayList();
            do {
                SimpleEntity entity = AnaDao.simpleEntityFromCursor(cursor);
                if (entity != null) {
                    res.add(entity);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return res;
    }

    public OrderDao() {
        super("zayavki");
    }

    @Override
    public DB.ExecResult createTable() {
        // The base table is created first. Each later column or index step runs only while every
        // earlier step succeeded, so the first failure ends the chain and its result is what gets
        // returned.
        DB.ExecResult execResult = super.createTable();

        if (execResult.result) {
            execResult = addColumn("dv", "TEXT", "");
        }
        if (execResult.result) {
            execResult = addColumn("dateshipment", "TEXT", "");
        }
        if (execResult.result) {
            execResult = addColumn("num", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("post", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("field1", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("field2", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("field3", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("processed", "INTEGER", "0");
        }

        if (execResult.result) {
            execResult = addColumn("vop", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("properties", "TEXT", "");
        }

        if (execResult.result) {
            // The columns passed null as the default get no default value, while the other TEXT
            // columns get an empty string and the other numeric ones get 0.
            execResult = addColumn("labelcount", "INTEGER", null);
        }

        if (execResult.result) {
            execResult = addColumn("categories", "TEXT", null);
        }

        if (execResult.result) {
            execResult = addColumn("promo", "INTEGER", null);
        }

        //в сущности этих полей нет, возможно они для таблицы detail
        if (execResult.result) {
            // OrderDetailDao reads these line columns from this same table, so dropping them here
            // would break loading order details.
            execResult = addColumn("barcode", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("quant", "REAL", "0");
        }

        if (execResult.result) {
            execResult = addColumn("price", "REAL", "0");
        }

        if (execResult.result) {
            execResult = addColumn("minquant", "REAL", null);
        }

        if (execResult.result) {
            execResult = addColumn("maxquant", "REAL", null);
        }

        if (execResult.result) {
            execResult = addColumn("minprice", "REAL", "0");
        }

        if (execResult.result) {
            execResult = addColumn("maxprice", "REAL", "0");
        }

        if (execResult.result) {
            execResult = addColumn("mindate1", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("maxdate1", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("mindate2", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("maxdate2", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("pos_field1", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("pos_field2", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("pos_field3", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("color", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("background_color", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("unit_load", "TEXT", null);
        }

        if (execResult.result) {
            execResult = addColumn("trust_accept_percent", "REAL", null);
        }

        if (execResult.result) {
            // The post and num indexes serve the supplier join and filter and the lookups by order
            // number in this class.
            execResult = createIndex("post", "post");
        }

        if (execResult.result) {
            execResult = createIndex("num", "num");
        }

        if (execResult.result) {
            execResult = createIndex("unit_load", "unit_load");
        }

        return execResult;
    }

    @Override
    protected ContentValues contentValuesFromEntity(OrderEntity entity) {
        ContentValues cv = new ContentValues();
        // Only the header columns are written. dv is stored as ISO 8601 text, which is the first
        // format entityFromCursor tries when reading.
        cv.put("dv", DateExtentions.toString(entity.date, DateExtentions.FORMAT_ISO_8601));
        cv.put("num", entity.number);
        cv.put("vop", entity.vops);
        cv.put("post", entity.idSupplier);
        return cv;
    }

    @Override
    protected OrderEntity entityFromCursor(SQLiteCursor cursor, long id) {
        OrderEntity entity = null;
        if (cursor != null) {
            entity = new OrderEntity();
            entity.id = cursor.getLong("_id");

            // dv may hold dates in several layouts, and each parser runs only if the previous one
            // returned null. The order is ISO 8601, then strict day-month-year with '-' or '.',
            // then year-month-day with '-', then with '.'. A value that matches none of them
            // leaves date null.
            String strDate = cursor.getString("dv", "");
            entity.date = DateExtentions.parseDate(strDate, DateExtentions.FORMAT_ISO_8601);
            if (entity.date == null) {
                try {
                    // parseDateStrictly throws instead of returning null, so the exception is
                    // swallowed to let the next fallback run.
                    entity.date = DateUtils.parseDateStrictly(strDate, "dd-MM-yyyy", "dd.MM.yyyy");
                } catch (ParseException ignored) {
                }
            }
            if (entity.date == null) {
                entity.date = DateExtentions.parseDate(strDate, "yyyy-MM-dd");
            }
            if (entity.date == null) {
                entity.date = DateExtentions.parseDate(strDate, "yyyy.MM.dd");
            }

            entity.number = cursor.getString("num", "");

            entity.vops = cursor.getString("vop", "");

            String codeSupplier = cursor.getString("post", "");
            // Each mapped row costs an extra supplier lookup through a new AnaDao, keyed by the
            // raw post code.
            entity.supplier = new AnaDao().getEntityByAna(codeSupplier);


            // The field array is filled from index 1, so field1 to field3 land in field[1] to
            // field[3]; slot 0 is not set here.
            for (int i = 1; i <= 3; i++) {
                entity.field[i] = cursor.getString(String.format("field%d", i), "");
            }

            entity.processed = cursor.getInt("processed");

            entity.setProperties(cursor.getString("properties", ""));

            entity.promo = cursor.getInt("promo");

            entity.labelCount = cursor.getInt("labelcount");

            // categories holds JSON array text that CategoryDao turns into entities. A null column
            // is passed on as null.
            String categoriesJson = cursor.getString("categories", null);

            entity.categories = new CategoryDao().getEntitiesFromJsonArray(categoriesJson);
        }

        return entity;
    }

    /**
     * Получение заказов по "поставщику", "вопу" и "условию processed"
     *
     * @param ianap     "поставщик"
     */
    public List<OrderEntity> getEntities(String ianap, String vops, int processed, String where, String[] whereArgs, boolean strictCompareVop) {
        // The processed filter is always applied. The caller's where is appended with AND and is
        // the only part bound to whereArgs, because the vop and supplier values are written
        // straight into the text. supplier_naim is selected for the ORDER BY, and goods_naim comes
        // from the goods row joined by barcode.
        String sql = "SELECT z.*, a.naim AS supplier_naim, g.naim as goods_naim FROM zayavki AS z\n" +
                "LEFT JOIN ana AS a ON z.post = a.ana\n" +
                "LEFT JOIN goods AS g ON z.barcode = g.barcode\n" +
                String.format(" WHERE z.processed=%d ", processed);

        if (!TextUtils.isEmpty(where)) {
            sql += " AND " + where;
        }

        //по "вопу"
        if (!TextUtils.isEmpty(vops)) {
            // vop holds a comma-separated list. Wrapping both sides in @ and turning the commas
            // into @ makes LIKE match whole entries only: stored 1,17 becomes @1@17@, which
            // contains @17@ but not @7@. The %% in the format yields the literal % wildcards.
            // Without strictCompareVop, orders with an empty or null vop also match.
            vops = String.format("@%s@", vops.replace("'", "''"));
            sql += String.format(" AND ('@' || replace(z.vop,',','@') || '@' LIKE '%%%s%%' %s) ", vops, strictCompareVop ? "" : " OR ifnull(z.vop,'')=''");
        }

        //по "ианап"
        if (!TextUtils.isEmpty(ianap)) {
            sql += String.format(" AND z.post='%s' ", ianap.replace("'", "''"));
        }

        // Grouping collapses the line rows of one order into a single row. Results are ordered
        // newest dv first, then by supplier name.
        sql += " GROUP BY dv,num,post ORDER BY dv DESC, supplier_naim";

        SQLiteDatabase db = DB.getInstance().getDatabase();
        SQLiteCursor cursor = db.rawQuery(sql, whereArgs);
        List<OrderEntity> entities = null;
        OrderEntity entity;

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

    /**
     * Returns null for null or empty input or when nothing matches. Apostrophes are removed rather
     * than escaped, so O'1 is looked up as O1. Rows are grouped by dv,num,post and only the first
     * group is read, so a number that appears under several dates or suppliers yields just one of
     * them.
     */
    public OrderEntity getEntityByNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        OrderEntity entity = null;
        number = number.replace("'", "");

        SQLiteCursor cursor = DB.getInstance().getDatabase()
                .query(tableName(), null, String.format("num = '%s'", number), null, "dv,num,post", null, null);

        if (cursor != null && cursor.moveToFirst()) {
            entity = entityFromCursor(cursor, 0);
        }

        if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    /**
     * The header is taken from the first grouped row among all the given numbers. The summed lines
     * of every listed number are then attached through OrderDetailDao, so several orders come back
     * as one entity with combined details.
     */
    public OrderEntity getEntityByNumbers(String numbers) {
        if (StringUtils.isEmpty(numbers)) {
            return null;
        }
        OrderEntity entity = null;
        numbers = numbers.replace("'", "");

        String cond = DB.join(numbers);

        SQLiteCursor cursor = DB.getInstance().getDatabase()
                .query(tableName(), null, String.format("num in (%s)", cond), null, "dv,num,post", null, null);
        if (cursor != null && cursor.moveToFirst()) {
            entity = entityFromCursor(cursor, 0);

            OrderDetailDao orderDetailDao = new OrderDetailDao();

            List<OrderDetailEntity> orderDetailEntityList = orderDetailDao.getDetailsByNumberOrder(numbers, null, null);

            entity.setDetalis(orderDetailEntityList);
        }

        if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    /**
     * Every row with a listed number is updated, header and line alike, because both live in the
     * same rows. The IN list is built by DB.join.
     */
    public void updateProcessed(int processed, String[] orderIds) {
        String whereClause = DB.join(orderIds);
        String sql = String.format("UPDATE %s SET processed=%d WHERE num IN (%s)", tableName(), processed, whereClause);
        DB.getInstance().getDatabase().execSQL(sql);
    }
}
