/*
 * Stores scanned lots in the "scannedlot" table through BaseDao, converting each ScannedLotEntity
 * to columns and back with contentValuesFromEntity and entityFromCursor. Lots are grouped three
 * ways: by document (iddocument), by document line (iddetail) and into boxes (idparent). For an
 * aggregated box, the accept and reset flags are written to its child lots, and delete walks down
 * to the children recursively. getAcceptedCount and getAcceptedLotsToJsonArray read one line's
 * lots and sum or serialize the accepted ones. createTable must run before any query, since the
 * columns and indexes are added after the base table is created.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class ScannedLotDao extends BaseDao<ScannedLotEntity> {

    /**
     * Marks the lot as accepted, or every child lot when the entity is a box.
     */
    public void accept(final ScannedLotEntity entity) {
        accept(entity, true);
    }

    /*
     * выставляет признак принятия партий
     * **/
    protected void accept(final ScannedLotEntity entity, boolean result) {
        // Both branches also clear boxError, so after this call a lot carries only the accepted or
        // rejected result and no box error.
        SQLiteDatabase database = DB.getInstance().getDatabase();
        try {
            database.beginTransaction();
            // For an aggregated entity only the children are updated and the box row itself is not
            // written. If childEntities returns null, nothing changes but the transaction is still
            // committed.
            if (entity.aggregation) {
                //box
                Collection<ScannedLotEntity> childEntities = entity.childEntities();
                if (childEntities != null)
                    childEntities.stream().forEach(e -> {
                        //set result
                        e.accepted = result;
                        e.boxError = false;
                        new ScannedLotDao().update(e, e.id);
                    });
            } else {
                //single
                entity.accepted = result;
                entity.boxError = false;
                new ScannedLotDao().update(entity, entity.id);
            }
            // Reached only when no exception was thrown. Exceptions are swallowed, so in that case
            // endTransaction rolls back every update made since beginTransaction.
            database.setTransactionSuccessful();
        } catch (Exception ig) {
        }
        // Runs on both paths, so the transaction is always closed and is committed only when it
        // was marked successful.
        database.endTransaction();
    }

    /* Сбрасывает признак принятия партий для строки документа
     * **/
    public void reset(final DocumentDetailEntity entity) {
        // Clears accepted and box_error for every lot of the document line in a single UPDATE
        // keyed by iddetail. The id used is the detail's id, not a lot's id.
        SQLiteDatabase database = DB.getInstance().getDatabase();
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("accepted", 0);
        values.put("box_error", 0);
        database.update(tableName(), values, "iddetail=?", new String[]{String.valueOf(entity.id)});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void reset(final ScannedLotEntity entity) {
        // Same path as accept but with false, so for a box all child lots become not accepted and
        // their box errors are cleared.
        accept(entity, false);
    }

    public ScannedLotDao() {
        // Binds the DAO to the "scannedlot" table returned by tableName().
        super("scannedlot");
    }

    /**
     * Returns the matching rows ordered by _id, or null rather than an empty list when nothing
     * matches, so every caller must check for null.
     */
    private List<ScannedLotEntity> getEntities(String selection, String[] params) {
        SQLiteDatabase database = DB.getInstance().getDatabase();
        SQLiteCursor cursor = database.query(tableName(), null, selection, params, null, null, "_id");
        List<ScannedLotEntity> list = null;
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<>();
            do {
                // entityFromCursor here ignores its position argument, so 0 is passed for each row
                // while the cursor itself advances.
                final ScannedLotEntity entity = entityFromCursor(cursor, 0);
                if (entity != null) list.add(entity);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    @Override
    public DB.ExecResult createTable() {
        // The base table comes first. Each later step returns on the first failed result, so no
        // further columns or indexes are attempted after an error.
        DB.ExecResult result = super.createTable();
        if (!result.result) return result;
        //alter table
        result = addColumn("idlot", "TEXT", "");
        if (!result.result) return result;
        result = addColumn("idparent", "TEXT", null);
        if (!result.result) return result;
        result = addColumn("iddocument", "INTEGER", "0");
        if (!result.result) return result;
        result = addColumn("iddetail", "INTEGER", "0");
        if (!result.result) return result;
        result = addColumn("type", "TEXT", "");
        if (!result.result) return result;
        result = addColumn("aggr", "INTEGER", "0");
        if (!result.result) return result;
        result = addColumn("barcode", "TEXT", null);
        if (!result.result) return result;
        result = addColumn("gtin", "TEXT", null);
        if (!result.result) return result;
        result = addColumn("serial", "TEXT", "");
        if (!result.result) return result;
        result = addColumn("accepted", "INTEGER", "0");
        if (!result.result) return result;
        result = addColumn("box_error", "INTEGER", "0");
        if (!result.result) return result;
        result = addColumn("lot_status", "INTEGER", null);
        if (!result.result) return result;
        result = addColumn("lot_status_message", "TEXT", null);
        if (!result.result) return result;
        result = addColumn("createdat", "TEXT", "");
        if (!result.result) return result;
        result = addColumn("expiration_date", "TEXT", null);
        if (!result.result) return result;
        //drop
        result = dropIndex("idlot");
        // The old index named idlot is dropped so that the name can be reused for a unique index
        // on (idlot, iddocument). This lets the same lot id appear once in each document.
        if (!result.result) return result;
        //create
        result = createUniqueIndex("idlot", new String[]{"idlot", "iddocument"});
        if (!result.result) return result;
        result = createIndex("idparent", "idparent");
        if (!result.result) return result;
        result = createIndex("barcode", "barcode");
        if (!result.result) return result;
        result = createIndex("gtin", "gtin");
        if (!result.result) return result;
        result = createIndex("serial", "serial");
        if (!result.result) return result;
        result = createIndex("iddocument", "iddocument");
        if (!result.result) return result;
        result = createIndex("iddetail", "iddetail");
        return result;
    }

    @Override
    protected ContentValues contentValuesFromEntity(ScannedLotEntity entity) {
        // Booleans are stored as 1 or 0. createdat keeps date and time, while expiration_date
        // keeps only the date.
        ContentValues values = new ContentValues();
        values.put("idlot", entity.idLot);
        values.put("idparent", entity.idParent);
        values.put("iddocument", entity.idDocument);
        values.put("iddetail", entity.idDetail);
        values.put("type", entity.type);
        values.put("aggr", (entity.aggregation ? 1 : 0));
        values.put("barcode", entity.barcode);
        values.put("gtin", entity.GTIN);
        values.put("serial", entity.serial);
        values.put("accepted", (entity.accepted ? 1 : 0));
        values.put("box_error", (entity.boxError ? 1 : 0));
        values.put("lot_status", entity.lotStatus);
        values.put("lot_status_message", entity.lotStatusMessage);
        values.put("createdat", DateExtentions.toString(entity.createAt, DateExtentions.FORMAT_YYYY_MM_DD_HH_MM_SS));
        values.put("expiration_date", DateExtentions.toString(entity.expirationDate, DateExtentions.FORMAT_YYYY_MM_DD));
        return values;
    }

    @Override
    protected ScannedLotEntity entityFromCursor(SQLiteCursor cursor, long position) {
        // Reverses contentValuesFromEntity. A flag is true only when its column holds exactly 1.
        // Missing idparent, lot_status and lot_status_message stay null, while barcode, gtin and
        // serial become empty strings. Returns null only for a null cursor.
        ScannedLotEntity entity = null;
        if (cursor != null) {
            entity = new ScannedLotEntity();
            entity.id = cursor.getLong("_id");
            entity.idLot = cursor.getString("idlot", "");
            entity.idParent = cursor.getString("idparent", null);
            entity.idDocument = cursor.getLong("iddocument");
            entity.idDetail = cursor.getLong("iddetail");
            entity.type = cursor.getString("type", "");
            entity.aggregation = (cursor.getInt("aggr", 0) == 1);
            entity.barcode = cursor.getString("barcode", "");
            entity.GTIN = cursor.getString("gtin", "");
            entity.serial = cursor.getString("serial", "");
            entity.accepted = (cursor.getInt("accepted", 0) == 1);
            entity.boxError = (cursor.getInt("box_error", 0) == 1);
            entity.lotStatus = cursor.getInt("lot_status", null);
            entity.lotStatusMessage = cursor.getString("lot_status_message", null);
            entity.createAt = DateExtentions.parseDate(cursor.getString("createdat", ""), DateExtentions.FORMAT_YYYY_MM_DD_HH_MM_SS);
            entity.expirationDate = DateExtentions.parseDate(cursor.getString("expiration_date", null), DateExtentions.FORMAT_YYYY_MM_DD);
        }
        return entity;
    }

    @Override
    public void delete(long id) {
        // Loading the entity first gives access to its children. An unknown id is a no-op.
        final ScannedLotEntity entity = getEntityById(id);
        if (entity == null) return;
        //delete entity
        super.delete(entity.id);
        //delete child
        final List<ScannedLotEntity> childEntities = entity.childEntities();
        if (childEntities == null) return;
        // Each child goes through this same delete, so boxes nested inside boxes are removed at
        // every level.
        for (final ScannedLotEntity child : childEntities) delete(child.id);
    }

    public void deleteByIdDetail(long idDetail) {
        // Bulk delete by column, without the recursive child walk that delete(long) performs.
        database().delete(tableName(), "iddetail=?", new String[]{String.valueOf(idDetail)});
    }

    public void deleteByIdDocument(long idDocument) {
        database().delete(tableName(), "iddocument=?", new String[]{String.valueOf(idDocument)});
    }

    /*
     * Возвращает количество принятых партий
     * **/
    public double getAcceptedCount(final long idDetail) {
        // Sums getAcceptedCount over the line's lots and gives 0 when getEntitiesByIdDetail
        // returns null.
        final Collection<ScannedLotEntity> entityList = getEntitiesByIdDetail(idDetail);
        return entityList != null ? entityList.stream().mapToDouble(ScannedLotEntity::getAcceptedCount).sum() : 0d;
    }

    /* возвращает принятые партии в json
     * **/
    public JSONArray getAcceptedLotsToJsonArray(final long idDetail) {
        // Returns null both when the line has no lots and when no lot has a positive accepted
        // count, because the array is created only for the first lot that qualifies. For example,
        // two lots with accepted counts 2 and 0 give one object with quantity 2.
        final List<ScannedLotEntity> lots = getEntitiesByIdDetail(idDetail);
        if (lots == null) return null;
        JSONArray array = null;
        for (final ScannedLotEntity e : lots) {
            if (e.getAcceptedCount() > 0) {
                if (array == null) array = new JSONArray();
                JSONObject object = new JSONObject();
                try {
                    object.put("id", e.idLot);
                    object.put("quantity", e.getAcceptedCount());
                    object.put("status", e.lotStatus);
                    // parent is added only when it is not blank, and expDate only when a date is
                    // set. A JSONException drops only that lot's object.
                    if (!StringUtils.isBlank(e.idParent)) object.put("parent", e.idParent);
                    if (e.expirationDate != null) {
                        object.put("expDate", DateExtentions.toString(e.expirationDate, DateExtentions.FORMAT_YYYY_MM_DD));
                    }
                    array.put(object);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return array;
    }

    public List<ScannedLotEntity> getEntitiesByIdDetail(long idDetail) {
        final SelectionBuilder builder = new SelectionBuilder();
        // idDetail is passed as the bound argument for the placeholder.
        builder.and("iddetail = ?", idDetail);
        return getEntities(builder.selection(), builder.selectionArgs());
    }

    public List<ScannedLotEntity> getEntitiesByParent(final long idDocument, final String idParent) {
        final SelectionBuilder builder = new SelectionBuilder();
        builder.and("iddocument = ?", idDocument);
        // A null idParent switches to IS NULL, because "= ?" never matches a NULL column in SQL.
        // This selects the document's top-level lots.
        builder.and("idparent" + (idParent == null ? " IS NULL" : " = ?"), idParent);
        return getEntities(builder.selection(), builder.selectionArgs());
    }

    /**
     * Builds an AND filter from the arguments that are not null, and iddocument is always
     * included. For example, idLot "L" and serial "S" with barcode null give "iddocument=? and
     * idlot=? and serial=?".
     */
    public ScannedLotEntity getEntityBy(final Long idDocument, final String idLot, final String barcode, final String serial) {
        final StringJoiner stringJoiner = new StringJoiner(" and ");
        final List<String> params = new ArrayList<>();
        stringJoiner.add("iddocument=?");
        params.add(String.valueOf(idDocument));
        if (idLot != null) {
            stringJoiner.add("idlot=?");
            params.add(idLot);
        }
        if (barcode != null) {
            stringJoiner.add("barcode=?");
            params.add(barcode);
        }
        if (serial != null) {
            stringJoiner.add("serial=?");
            params.add(serial);
        }

        return getEntity(stringJoiner.toString(), params.toArray(new String[0]));
    }

    public ScannedLotEntity getEntityByIdLot(final String idLot) {
        // Searches by idlot across all documents and returns the first row. The unique index only
        // applies within one document, so the same idlot can exist in several documents.
        if (idLot == null) return null;
        ScannedLotEntity result = null;
        SQLiteDatabase database = DB.getInstance().getDatabase();
        SQLiteCursor cursor = database.query(tableName(), null, String.format("%s = ?", "idlot"), new String[]{idLot}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) result = entityFromCursor(cursor, 0);
        if (cursor != null) cursor.close();

        return result;
    }

    /*
     * сбрасывает признак обработки для документа
     * */
    public void resetDocument(long iddocument) {
        // Clears accepted and box_error for every lot of the document. It also deletes the
        // document's OsuLot records before the transaction commits.
        SQLiteDatabase database = DB.getInstance().getDatabase();
        database.beginTransaction();


        ContentValues values = new ContentValues();
        values.put("accepted", 0);
        values.put("box_error", 0);
        database.update(tableName(), values, "iddocument=?", new String[]{String.valueOf(iddocument)});
        //сбрасываем тек.сцепки
        new OsuLotDao().deleteByIdDocument(iddocument);
        //commit
        database.setTransactionSuccessful();
        database.endTransaction();

    }
}
