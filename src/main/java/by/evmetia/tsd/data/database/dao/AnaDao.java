/*
 * Reads and writes rows of the "ana" table: it maps cursor rows to AnaEntity objects or to
 * key/value SimpleEntity pairs, and maps entities back to column values for the inherited insert
 * and update. createTable extends the base table with its columns and indexes. The query methods
 * share one pattern: they match on the ana column, either exactly or by prefix through LIKE, walk
 * the cursor and close it before returning. They return null rather than an empty list when
 * nothing is found.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.global.SimpleArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.database.sqlite.SQLiteCursor;

public class AnaDao extends BaseDao<AnaEntity> {
    public AnaDao() {
        super("ana");
    }

    /**
     * Maps only the ana and naim columns into a key/value pair and reads the current row without
     * moving the cursor. It returns null only when the cursor itself is null.
     */
    public static SimpleEntity simpleEntityFromCursor(SQLiteCursor cursor) {
        SimpleEntity entity = null;

        if (null != cursor) {
            entity = new SimpleEntity();
            entity.key = cursor.getString("ana", "");
            entity.value = cursor.getString("naim", "");
        }

        return entity;
    }

    /**
     * The shared query loops call this once per row, and join is ignored. Every column that
     * contentValuesFromEntity writes is read back here, plus _id, which comes from the table's
     * primary key.
     */
    @Override
    protected AnaEntity entityFromCursor(SQLiteCursor cursor, long join) {
        AnaEntity entity = null;

        if (null != cursor) {
            entity = new AnaEntity();
            entity.id = cursor.getLong("_id");
            entity.idAna = cursor.getString("ana", "");
            entity.name = cursor.getString("naim", "");
            entity.field1 = cursor.getString("fld1", "");
            entity.field2 = cursor.getString("fld2", "");
            entity.field3 = cursor.getString("fld3", "");
            entity.ticket = cursor.getString("ticket", "");

            entity.setFlags(cursor.getLong("flags"));
        }

        return entity;
    }

    @Override
    public DB.ExecResult createTable() {
        // Columns are added one at a time after the base table exists. BaseDao.execCreateSQL
        // treats a duplicate-column error as success, so running this again on an existing table
        // only adds the columns that are missing. The first real failure stops the chain and is
        // returned.
        DB.ExecResult result = super.createTable();
        if (!result.result) {
            return result;
        }

        result = addColumn("ana", "TEXT", "");
        if (!result.result) {
            return result;
        }

        result = addColumn("naim", "TEXT", "");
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

        result = addColumn("ticket", "TEXT", "");
        if (!result.result) {
            return result;
        }

        result = addColumn("flags", "INTEGER", "0");
        if (!result.result) {
            return result;
        }

        // createUniqueIndex names this index ana_ana, and it keeps one row per ana value. The
        // inherited insert uses CONFLICT_REPLACE, so inserting a row with an ana value already
        // present replaces that row instead of adding a second one.
        result = createUniqueIndex("ana", new String[]{"ana"});
        if (!result.result) {
            return result;
        }

        result = createIndex("naim", "naim");
        if (!result.result) {
            return result;
        }

        return result;
    }

    /**
     * _id is left out so SQLite assigns it on insert and update keeps the row's existing id.
     */
    @Override
    protected ContentValues contentValuesFromEntity(AnaEntity entity) {
        ContentValues values = new ContentValues();

        values.put("ana", entity.idAna);
        values.put("naim", entity.name);
        values.put("fld1", entity.field1);
        values.put("fld2", entity.field2);
        values.put("fld3", entity.field3);
        values.put("ticket", entity.ticket);

        values.put("flags", entity.flags);

        return values;
    }

    /**
     * Narrows any caller filter to rows whose ana starts with prefix. Example: selection
     * "flags=?", args {"1"}, prefix "12" becomes "flags=? and ana like ?" with args {"1", "12%"}.
     */
    public List<AnaEntity> getEntitiesList(String prefix, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        List<AnaEntity> list = null;

        if (selection == null)
            selection = "";

        if (!selection.isEmpty())
            selection += " and ";

        selection +=  String.format("%s like ?", "ana");


        List<String> listSelectionArgs = new ArrayList<>();
        if (selectionArgs != null)
            Collections.addAll(listSelectionArgs, selectionArgs);
        // The prefix argument goes last because its placeholder is appended after the caller's
        // selection, which keeps positional binding aligned.
        listSelectionArgs.add(prefix + "%");

        SQLiteCursor cursor = DB.getInstance()
                .getDatabase()
                .query(
                    tableName(),
                    null,
                    selection,
                    listSelectionArgs.toArray(new String[0]),
                    groupBy,
                    having,
                    orderBy
                );

        // When the query has no rows, list stays null rather than empty, so callers must check for
        // null.
        if ((null != cursor) && cursor.moveToFirst())
        {
            list = new ArrayList<>();

            do
            {
                AnaEntity entity = entityFromCursor(cursor, 0);
                if (null != entity)
                    list.add(entity);
            }
            while (cursor.moveToNext());
        }

        if (null != cursor)
            cursor.close();

        return list;
    }

    public AnaEntity getEntityByAna(String ana) {
        AnaEntity entity = null;

        // Null or empty input returns null without running a query.
        if (StringUtils.isEmpty(ana))
            return entity;

        SQLiteCursor cursor = DB.getInstance().getDatabase().query(
            tableName(),
            null,
            String.format("%s=?", "ana"),
            new String[] { String.valueOf(ana) },
            null,
            null,
            null);

        // The unique index on ana allows at most one matching row.
        if ((null != cursor) && cursor.moveToFirst()) {
            entity = entityFromCursor(cursor, 0);
        }

        if (null != cursor)
            cursor.close();

        return entity;
    }

    /**
     * Uses the same prefix match on ana as getEntitiesList, but with no extra filters, and yields
     * key/value pairs through simpleEntityFromCursor. It returns null when nothing matches.
     */
    public SimpleArrayList getSimpleListByVan(String startsWith, String orderBy) {
        SimpleArrayList data = null;

        String like = String.format("%s like ?", "ana");

        SQLiteCursor cursor = DB.getInstance().getDatabase().query(
                tableName(),
                null,
                like,
                new String[] { startsWith + "%" },
                null,
                null,
                orderBy);

        if ((null != cursor) && cursor.moveToFirst()) {
            data = new SimpleArrayList();

            do {
                SimpleEntity entity = simpleEntityFromCursor(cursor);
                if (null != entity) {
                    data.add(entity);
                }
            } while (cursor.moveToNext());
        }

        if (null != cursor)
            cursor.close();

        return data;
    }
}
