/*
 * Stores rows of the osulot table, each tying a lot id to a document id and a barcode. createTable
 * builds the base table, then adds the three columns and an index on each, stopping at the first
 * step that fails. The mapping methods convert those columns to and from OsuLotEntity, and
 * deleteByIdDocument removes all rows belonging to one document.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.OsuLotEntity;

import org.sqlite.database.sqlite.SQLiteCursor;

public class OsuLotDao extends BaseDao<OsuLotEntity> {
    public OsuLotDao() {
        super("osulot");
    }

    @Override
    public DB.ExecResult createTable() {
        DB.ExecResult execResult = super.createTable();

        if (execResult.result) {
            execResult = addColumn("idlot", "TEXT", "");
        }

        if (execResult.result) {
            execResult = addColumn("iddocument", "INTEGER", "0");
        }

        if (execResult.result) {
            execResult = addColumn("barcode", "TEXT", "");
        }

        if (execResult.result) {
            execResult = createIndex("idlot", "idlot");
        }

        if (execResult.result) {
            execResult = createIndex("iddocument", "iddocument");
        }

        if (execResult.result) {
            execResult = createIndex("barcode", "barcode");
        }

        return execResult;
    }

    @Override
    protected ContentValues contentValuesFromEntity(OsuLotEntity entity) {
        ContentValues cv = new ContentValues();

        cv.put("idlot", entity.idLot);
        cv.put("iddocument", entity.idDocument);
        cv.put("barcode", entity.barcode);

        return cv;
    }

    @Override
    protected OsuLotEntity entityFromCursor(SQLiteCursor cursor, long id) {
        OsuLotEntity entity = null;
        if (cursor != null) {
            entity = new OsuLotEntity();
            entity.id = cursor.getLong("_id");
            entity.idLot = cursor.getString("idlot", "");
            entity.idDocument = cursor.getLong("iddocument");
            entity.barcode = cursor.getString("barcode", "");
        }
        return entity;
    }

    public void deleteByIdDocument(long idDocument) {
        // The document id is passed as a bound argument, so no quoting is needed. When no rows
        // match, nothing is deleted.
        DB.getInstance().getDatabase().delete(tableName(), "iddocument=?", new String[]{String.valueOf(idDocument)});
    }
}
