/*
 * Keeps vans in the "van" table: a van code in the van column and a name in naim. It converts
 * VanEntity to and from rows and offers lookups by van code or by row id. It can also return the
 * full list, either as entities or as a SimpleArrayList of code and name pairs. createTable builds
 * the schema with raw SQL passed to execCreateSQL, using @table@ where the table name goes.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.global.SimpleArrayList;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteCursor;

public class VanDao extends BaseDao<VanEntity> {

    @Override
    protected ContentValues contentValuesFromEntity(VanEntity entity) {
        ContentValues values = new ContentValues();
        // Only van and naim are written; _id is left to the table's autoincrement.
        values.put("van", entity.idVan);
        values.put("naim", entity.name);
        return values;
    }

    @Override
    protected VanEntity entityFromCursor(SQLiteCursor cursor, long position) {
        // A missing van or naim is read as an empty string. The position argument is ignored, and
        // null is returned only for a null cursor.
        VanEntity entity = null;
        if (cursor != null) {
            entity = new VanEntity();
            entity.id = cursor.getLong("_id");
            entity.idVan = cursor.getString("van", "");
            entity.name = cursor.getString("naim", "");
        }
        return entity;
    }

    public VanDao() {
        super("van");
    }

    @Override
    public DB.ExecResult createTable() {
        // Creates the table with only _id, then adds van and naim with '' defaults and a unique
        // index on van, allowing one row per van code. Processing stops at the first failure, and
        // super.createTable runs last.
        DB.ExecResult result = execCreateSQL("CREATE TABLE IF NOT EXISTS @table@ (_id INTEGER PRIMARY KEY AUTOINCREMENT);");
        if (!result.result) return result;
        result = execCreateSQL("ALTER TABLE @table@ ADD COLUMN van TEXT DEFAULT ('');");
        if (!result.result) return result;
        result = execCreateSQL("ALTER TABLE @table@ ADD COLUMN naim TEXT DEFAULT ('');");
        if (!result.result) return result;
        result = execCreateSQL("CREATE UNIQUE INDEX IF NOT EXISTS van_van ON @table@ (van);");
        if (!result.result) return result;
        return super.createTable();
    }

    public VanEntity getEntityByIdVan(String idVan) {
        // A null or empty code returns null without a query; otherwise the first matching row is
        // returned.
        if (TextUtils.isEmpty(idVan)) return null;
        VanEntity result = null;
        SQLiteCursor cursor = DB.getInstance().getDatabase().query(tableName(), null, String.format("%s=?", "van"), new String[]{idVan}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = entityFromCursor(cursor, 0);
            }
        }
        if (cursor != null) cursor.close();
        return result;
    }

    public SimpleArrayList getSimpleList(String orderBy) {
        // Returns null when the table is empty. orderBy goes straight into the query.
        SimpleArrayList list = null;
        SQLiteCursor cursor = DB.getInstance().getDatabase().query(tableName(), null, null, null, null, null, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            list = new SimpleArrayList();
            do {
                final SimpleEntity e = simpleEntityFromCursor(cursor);
                if (e != null) list.add(e);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    public VanEntity getVanById(Long id) {
        // Looks up by primary key and returns null when no row matches.
        SQLiteCursor cursor = DB.getInstance().getDatabase().query(tableName(), null, String.format("%s=?", "_id"), new String[]{String.valueOf(id)}, null, null, null);
        VanEntity result = null;
        if (cursor != null && cursor.moveToFirst()) result = entityFromCursor(cursor, 0);
        if (cursor != null) cursor.close();
        return result;
    }

    public List<VanEntity> getVanList(String orderBy) {
        // Same null-on-empty behaviour as getSimpleList, but returns full entities.
        List<VanEntity> result = null;
        SQLiteCursor cursor = DB.getInstance().getDatabase().query(tableName(), null, null, null, null, null, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            result = new ArrayList<>();
            do {
                VanEntity entity = entityFromCursor(cursor, 0);
                if (entity != null) result.add(entity);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return result;
    }

    protected SimpleEntity simpleEntityFromCursor(SQLiteCursor cursor) {
        // Maps a row to a pair, with the van code as key and the name as value.
        SimpleEntity entity = null;
        if (cursor != null) {
            entity = new SimpleEntity();
            entity.key = cursor.getString("van", "");
            entity.value = cursor.getString("naim", "");
        }
        return entity;
    }
}
