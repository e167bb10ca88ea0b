/*
 * Provides generic SQLite access for one named table per subclass. Subclasses supply row mapping
 * through entityFromCursor and, for writes, contentValuesFromEntity. This class builds schema
 * statements, runs queries and loops cursors into entity lists. Schema setup runs through
 * execCreateSQL, which lets createTable be called again on tables whose columns already exist.
 * SelectionBuilder assembles WHERE text and its positional arguments together so they stay in the
 * same order.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.global.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public abstract class BaseDao<T> {
    protected org.apache.log4j.Logger logger = by.evmetia.tsd.global.Logger.getLogger(getClass());
    public static String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * Fetched once in the constructor, and most helpers reach it through database(). getEntities
     * and the subclass queries ask DB.getInstance() again on every call instead.
     */
    private final SQLiteDatabase database;
    private String tableName;

    /**
     * Conditions are joined strictly in call order, with no grouping except around nested
     * builders, so SQL precedence applies. Example: and("a=?",1).or("b=?",2).and(sub) yields "a=?
     * OR b=? AND  (sub)", which SQLite reads as a OR (b AND sub).
     */
    public static class SelectionBuilder {
        private String              selection = "";
        private List<String>        args = new ArrayList<>();

        /**
         * Appends the raw text and converts each argument to a string. A List argument contributes
         * one string per element, so one three-item list can fill IN (?,?,?).
         */
        private SelectionBuilder add(String selection, Object... args)
        {
            this.selection += selection;

            if (args != null)
            {
                for (Object arg : args)
                {
                    if (arg != null)
                    {
                        if (arg instanceof List<?>)
                        {
                            for (Object item : ((List<?>)arg))
                                this.args.add(item.toString());
                        }
                        else
                            this.args.add(arg.toString());
                    }
                }
            }

            return this;
        }

        private SelectionBuilder add(SelectionBuilder builder)
        {
            // Wraps the nested condition in parentheses so its own mix of AND and OR stays
            // grouped.
            this.selection += String.format(" (%s)", builder.selection);

            if (null != builder.args)
                this.args.addAll(builder.args);

            return this;
        }

        public SelectionBuilder and(SelectionBuilder builder)
        {
            if (!selection.isEmpty())
            {
                selection += " AND ";
            }
            return add(builder);
        }

        public SelectionBuilder and(String selection, Object... args)
        {
            if (!this.selection.isEmpty())
            {
                this.selection += " AND ";
            }
            return add(selection, args);
        }

        public SelectionBuilder or(String selection, Object... args)
        {
            if (!this.selection.isEmpty())
            {
                this.selection += " OR ";
            }
            return add(selection, args);
        }

        public String selection()
        {
            return selection;
        }

        public String[] selectionArgs()
        {
            return args.toArray(new String[0]);
        }

        @Override
        public String toString() {
            return selection + " {" + TextUtils.join(", ", args) + "}";
        }
    }

    /**
     * Every caller in this class passes 0 for join.
     */
    protected abstract T entityFromCursor(SQLiteCursor cursor, long join);

    public List<T> getEntities(String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        return getEntities(null, null, selection, selectionArgs, groupBy, having, orderBy);
    }

    protected T getEntity(String selection, String[] selectionArgs) {
        return getEntity(selection, selectionArgs, null, null, null);
    }

    /**
     * Uses CONFLICT_REPLACE by default, so SQLite deletes a row that collides on a unique index
     * and inserts the new one in its place.
     */
    public long insert(T entity) {
        return insert(entity, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Subclasses that write rows override this, and insert and update pass its result straight to
     * the database.
     */
    protected ContentValues contentValuesFromEntity(T entity) {
        return null;
    }

    public BaseDao(String tableName) {
        this.tableName = tableName;
        this.database = DB.getInstance().getDatabase();
    }

    public static String dateTimeToString(Date date) {

        if (date == null)
            return null;

        DateFormat dateFormat = new SimpleDateFormat(PATTERN_DATETIME, Locale.getDefault());
        return dateFormat.format(date);
    }

    public DB.ExecResult addColumn(String columnName, String columnType, String defaultValue) {
        // Example: addColumn("flags", "INTEGER", "0") on table ana builds ALTER TABLE ana ADD
        // COLUMN flags INTEGER DEFAULT ('0'); while a null default gives DEFAULT NULL instead.
        String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s %s;", tableName(), columnName, columnType, defaultValue == null ? "DEFAULT NULL" : String.format("DEFAULT ('%s')", defaultValue));
        DB.ExecResult result = execCreateSQL(sql);
        return result;
    }

    public void clearReplaceBy(String id) {
        ContentValues values = new ContentValues();
        values.put("replaceby", "");

        database().update(tableName(), values, "replaceby = ?", new String[] { id });
    }

    public DB.ExecResult createIndex(String name, String columns) {
        // Index names are prefixed with the table name, so createIndex("naim", "naim") on ana
        // creates ana_naim. dropIndex and createUniqueIndex use the same prefix, so pass them the
        // short name.
        String sql = String.format("CREATE INDEX IF NOT EXISTS %s_%s ON %s (%s);", tableName(), name, tableName(), columns);
        DB.ExecResult result = execCreateSQL(sql);
        return result;
    }

    public DB.ExecResult createTable() {
        // Only _id is created here. Subclasses add every other column through addColumn, which is
        // how an existing table picks up newly added columns.
        String sql = String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT);", tableName());
        DB.ExecResult result = execCreateSQL(sql);
        return result;
    }

    public DB.ExecResult createUniqueIndex(String name, String[] columns) {
        String sql = String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s_%s ON %s (%s);", tableName(), name, tableName(), TextUtils.join(",", columns));
        DB.ExecResult result = execCreateSQL(sql);
        return result;
    }

    public SQLiteDatabase database() {
        return database;
    }

    public void delete(long id) {
        logger.info(String.format("DELETE FROM %s WHERE _id = %d", tableName, id ));
        database().delete(tableName(), "_id=?", new String[] { String.valueOf(id) });
    }

    public DB.ExecResult dropIndex(String name) {
        String sql = String.format("DROP INDEX IF EXISTS %s_%s;", tableName(), name);
        DB.ExecResult result = execCreateSQL(sql);
        return result;
    }

    public void dropTable() {
        String sql = String.format("DROP TABLE IF EXISTS %s", tableName());
        database().execSQL(sql);
    }

    public DB.ExecResult execCreateSQL(String sql) {
        // Any @table@ marker in the statement is replaced by this DAO's table name before it runs.
        sql = sql.replace("@table@", tableName());

        try {
            database().execSQL(sql);
        } catch (SQLException e) {
            String error = e.getMessage();
            if (error != null) {
                // SQLite raises this error when ADD COLUMN names a column that already exists.
                // Treating it as success lets createTable run again on a table that already has
                // its columns.
                if (error.toLowerCase().contains("duplicate column name")) {
                    return new DB.ExecResult(true, null);
                }
                else
                {
                    logger.info(error);
                    return new DB.ExecResult(false, error);
                }
            }
            else {
                logger.info(error);
                return new DB.ExecResult(false, error);
            }
        }

        return new DB.ExecResult(true, null);
    }

    public T getEntityById(long id) {
        return getEntity("_id = ?", new String[] { String.valueOf(id) });
    }

    public List<T> getEntities(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        // Returns null, not an empty list, when the query yields no rows. A null table means this
        // DAO's table, and null columns means all columns.
        List<T> list = null;

        final SQLiteCursor cursor = DB.getInstance()
                .getDatabase()
                .query(
                    table != null ? table : tableName(),
                        columns,
                       selection,
                        selectionArgs,
                        groupBy,
                        having,
                        orderBy
                );

        if ((null != cursor) && cursor.moveToFirst())
        {
            list = new ArrayList<>();
            do
            {
                T entity = entityFromCursor(cursor, 0);
                if (null != entity)
                    list.add(entity);
            }
            while (cursor.moveToNext());
        }

        if (null != cursor)
            cursor.close();

        return list;
    }

    protected T getEntity(String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        T entity = null;

        SQLiteCursor cursor = database().query(
                tableName(),
                null,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);

        // Only the first row is mapped and any further rows are ignored, so pass an orderBy when
        // several rows can match.
        if ((null != cursor) && cursor.moveToFirst())
        {
            entity = entityFromCursor(cursor, 0);
        }

        if (null != cursor)
            cursor.close();

        return entity;
    }

    public boolean isEmpty() {
        long count = 0;

        // count(*) always yields exactly one row, so count stays 0 only when the table is empty or
        // the cursor is null.
        SQLiteCursor cursor = database().rawQuery("SELECT count(*) FROM " + tableName(), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
            cursor.close();
        }

        return count == 0;
    }

    public String tableName() {
        return tableName;
    }

    /**
     * Returns the row id that insertWithOnConflict reports. conflictAlgoritm takes the
     * SQLiteDatabase.CONFLICT_* constants.
     */
    public long insert(T entity, int conflictAlgoritm) {
        long id = 0;
        ContentValues values = contentValuesFromEntity(entity);

        id = database().insertWithOnConflict(tableName(), null, values, conflictAlgoritm);

        return id;
    }

    /**
     * Writes every column from contentValuesFromEntity onto the row with this _id. The subclass
     * values leave out _id, so the row keeps its id.
     */
    public void update(T entity, Long id) {
        ContentValues values = contentValuesFromEntity(entity);

        logger.info(String.format("UPDATE %s FOR _id = %d, VALUES %s", tableName, id, values.toString()));
        database().update(tableName(), values, "_id=?", new String[] { String.valueOf(id) });
    }

}
