/*
 * Stores documents in the dok table and reads them back with totals computed from their detail
 * rows in pos. Reads go through getEntityById_2 or getEntities, which left-join a per-document
 * aggregate of pos so that entityFromCursor can fill the count, quantities and amount. For each
 * row it maps, entityFromCursor also asks the Vop, Ana and Category DAOs for the referenced
 * entities. Writes use contentValuesFromEntity, which stores only dok's own columns. Deletion
 * removes a document together with its detail rows, scanned and osu lots and detail image files,
 * and deleteOldDocuments trims the processed documents down to the newest fifty.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import by.brivenor.JSONUtils;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.global.Dirs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class DocumentDao extends BaseDao<DocumentEntity> {

    public DocumentDao() {
        // Table name passed to the base class; the raw SQL in this class also writes dok and pos
        // literally, so renaming a table means changing those strings too.
        super("dok");
    }

    /**
     * Maps one row. The count, quant, extraquant and amount columns exist only when the cursor
     * comes from the joined queries in this class, which alias the pos aggregates to these names.
     */
    @Override
    protected DocumentEntity entityFromCursor(SQLiteCursor cursor, long id) {
        if (cursor != null) {
            DocumentEntity entity = new DocumentEntity();
            entity.id = cursor.getLong("_id");
            entity.uuid = cursor.getString("uuid", "");
            String dv = cursor.getString("dv", "");
            try {
                // A new formatter is built for each row. When dv is empty or not in yyyy-MM-dd
                // HH:mm:ss form, parse throws and date is left null instead of failing the whole
                // row.
                entity.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dv);
            } catch (Exception e) {
                entity.date = null;
            }
            entity.number = cursor.getString("num", "");
            entity.idVop = cursor.getString("vop", "");
            // Each reference is resolved with its own lookup, so mapping N documents runs several
            // extra queries per row.
            entity.vop = new VopDao().getEntityByVop(entity.idVop);
            String idAna1 = cursor.getString("ana1", "");
            // Analytic slots use indices 1 to 3 to match the ana1 to ana3 columns; index 0 is not
            // set here.
            entity.ana[1] = new AnaDao().getEntityByAna(idAna1);
            String idAna2 = cursor.getString("ana2", "");
            entity.ana[2] = new AnaDao().getEntityByAna(idAna2);
            String idAna3 = cursor.getString("ana3", "");
            entity.ana[3] = new AnaDao().getEntityByAna(idAna3);
            entity.closed = cursor.getInt("closed");
            entity.processed = cursor.getInt("processed");
            entity.comment = cursor.getString("prim", "");
            entity.numberOrders = cursor.getString("zakaz", "");
            entity.detailsCount = cursor.getInt("count");
            entity.quantity = cursor.getDouble("quant");
            entity.extraQuantity = cursor.getDouble("extraquant");
            entity.amount = cursor.getDouble("amount");
            // supplier has no column; it is derived from the entity itself.
            entity.supplier = entity.getDocumentSupplier();
            entity.teamWork = cursor.getInt("teamwork");
            entity.labelCount = cursor.getInt("labelcount");
            // A null default is passed on when the column is empty, and CategoryDao decides what
            // list that becomes.
            String jsonCategories = cursor.getString("categories", null);
            entity.categories = new CategoryDao().getEntitiesFromJsonArray(jsonCategories);

            return entity;
        } else {
            return null;
        }
    }

    @Override
    protected ContentValues contentValuesFromEntity(DocumentEntity entity) {
        // Only dok's own columns are written. The aggregates and supplier are computed on read,
        // and _id is supplied by insert or passed to update.
        ContentValues cv = new ContentValues();
        cv.put("dv", BaseDao.dateTimeToString(entity.date));
        cv.put("uuid", entity.uuid);
        cv.put("num", entity.number);
        // When vop is null the key is left out, so an update keeps the stored vop instead of
        // clearing it.
        if (entity.vop != null) {
            cv.put("vop", entity.vop.idVop);
        }
        // A missing analytic is stored as an empty string, the same value as the column default.
        cv.put("ana1", entity.ana[1] != null ? entity.ana[1].idAna : "");
        cv.put("ana2", entity.ana[2] != null ? entity.ana[2].idAna : "");
        cv.put("ana3", entity.ana[3] != null ? entity.ana[3].idAna : "");
        cv.put("closed", entity.closed);
        cv.put("processed", entity.processed);
        cv.put("prim", entity.comment);
        cv.put("zakaz", entity.numberOrders);
        cv.put("teamwork", entity.teamWork);
        cv.put("labelcount", entity.labelCount);
        cv.put("categories", JSONUtils.writeStringList(new CategoryDao().getJsonArrayFromEntities(entity.categories)));

        return cv;
    }

    @Override
    public DB.ExecResult createTable() {
        // Columns are added one by one, and the result of the first failed step is returned, so no
        // later column is attempted after an error.
        DB.ExecResult result = super.createTable();
        if (!result.result) {
            return result;
        }
        result = addColumn("dv", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("uuid", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("num", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("vop", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("ana1", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("ana2", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("ana3", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("closed", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("processed", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("prim", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("zakaz", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("teamwork", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("labelcount", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("categories", "TEXT", null);
        return result;
    }

    public int getDocumentsCount(int processed) {
        int result = 0;
        // processed is 1 for archived documents and 0 for active ones, as set by archiveDocument
        // and restoreDocument. The count stays 0 when the query yields no cursor.
        String query = String.format("SELECT COUNT(*) FROM dok WHERE processed=%d", processed);
        SQLiteCursor cursor = database().rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public void deleteOldDocuments() {
        SQLiteDatabase database = DB.getInstance().getDatabase();
        int documentsCount = getDocumentsCount(1);
        // keep only the 50 most recent processed documents
        if (documentsCount > 50) {
            // Example: with 57 processed documents the limit is 7, and ordering by dv ascending
            // picks the 7 oldest. dv is compared as text; in the yyyy-MM-dd HH:mm:ss form read
            // above, text order matches time order.
            List<DocumentEntity> entities = new DocumentDao().getEntities("processed=1", null, null, null, "dv", Long.valueOf(documentsCount - 50));
            if (entities != null) {
                for (DocumentEntity item : entities) {
                    deleteWithLinks(item.id);
                }
            }
        }
        // Runs on every call, even when fewer than 51 documents are processed, and removes detail
        // rows whose document no longer exists.
        database.execSQL("DELETE FROM pos WHERE iddok NOT IN (SELECT _id FROM dok)");
    }

    public void deleteWithLinks(long documentId) {
        SQLiteDatabase database = DB.getInstance().getDatabase();
        try {
            // Image files are deleted first and outside the transaction, so a later rollback does
            // not bring them back.
            List<DocumentDetailEntity> entities = new DocumentDetailDao().getEntitiesByIdDocument(documentId);
            if (entities != null) {
                for (DocumentDetailEntity item : entities) {
                    if (!TextUtils.isEmpty(item.image)) {
                        File imageFile = new File(Dirs.getInstance().images + item.image);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                    }
                }
            }
            // The four deletes are grouped so that either all of the document's rows disappear or,
            // after an exception, none do.
            database.beginTransaction();
            new DocumentDao().delete(documentId);
            new DocumentDetailDao().deleteByIdDocument(documentId);
            new ScannedLotDao().deleteByIdDocument(documentId);
            new OsuLotDao().deleteByIdDocument(documentId);
            database.setTransactionSuccessful();
        } catch (Exception e) {
        }
        // Exceptions are swallowed. Without setTransactionSuccessful, this call rolls the deletes
        // back, and the caller gets no signal.
        database().endTransaction();
    }

    public void archiveDocument(long documentId) {
        // Loads the document with its totals, sets the flag and rewrites the whole row from the
        // loaded values; an unknown id changes nothing.
        DocumentEntity entity = getEntityById_2(documentId);
        if (entity != null) {
            entity.processed = 1;
            update(entity, documentId);
        }
    }

    public void restoreDocument(long documentId) {
        // Same flow as archiveDocument, setting the document back to active.
        DocumentEntity entity = getEntityById_2(documentId);
        if (entity != null) {
            entity.processed = 0;
            update(entity, documentId);
        }
    }

    public void lockDocument(long documentId, boolean lock) {
        DocumentEntity entity = getEntityById_2(documentId);
        if (entity != null) {
            // closed is stored as 1 for locked and 0 for unlocked.
            entity.closed = lock ? 1 : 0;
            update(entity, documentId);
        }
    }

    public DocumentEntity getEntityById_2(long id) {
        String[] projection = new String[]{
                "dok.*",
                "pos.quant",
                "pos.extraquant",
                "pos.amount",
                "pos.count"
        };
        DocumentEntity entity = null;
        // The subquery groups pos by iddok. Through the left join, a document with no details
        // still appears, with NULL aggregates. amount is the sum of price times quant over the
        // rows, e.g. rows 2×1.5 and 1×4 give 7. _id resolves to dok because the subquery exposes
        // only iddok and the aggregates.
        SQLiteCursor cursor = database().query(
                "dok" +
                        " left join (select iddok, count(*) as count, sum(quant) as quant, sum(extraquant) as extraquant, sum(price*quant) as amount from "
                        + "pos group by iddok) as pos on dok._id = pos.iddok"
                , projection,
                String.format("_id=%d", id),
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            entity = entityFromCursor(cursor, 0L);
        }
        if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    public int getNextNpp(long idDocument) {
        int result = 1;
        // Next line number within a document is one more than its highest npp, or 1 when it has no
        // rows; e.g. npp values 1, 2 and 5 give 6.
        String query = String.format("select ifnull(max(npp),0)+1 from pos where iddok=%d", idDocument);
        SQLiteCursor cursor = database().rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public List<DocumentEntity> getEntities(String whereClause,
                                            String[] whereArgs,
                                            String groupBy,
                                            String having,
                                            String orderBy,
                                            Long limit) {
        String[] projection = new String[]{
                "dok.*",
                "pos.quant",
                "pos.extraquant",
                "pos.amount",
                "pos.count"
        };
        List<DocumentEntity> entities = null;
        // Same aggregate join as getEntityById_2, plus a join to ana on ana1 so that whereClause
        // and orderBy may refer to ana columns. The projection still returns only dok and
        // aggregate columns.
        SQLiteCursor cursor = database().query(
                "dok" +
                        " left join\n" +
                        "(select iddok,count(*) as count, sum(quant) as quant, sum(extraquant) as extraquant, sum(price*quant) as amount\n" +
                        "from pos group by iddok) as pos on dok._id = pos.iddok\n" +
                        "left join ana on ana.ana = dok.ana1\n",
                projection,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                limit != null ? limit.toString() : null
        );

        // Returns null, not an empty list, when nothing matches; deleteOldDocuments checks for
        // that.
        if (cursor != null && cursor.moveToFirst()) {
            entities = new ArrayList<>();
            do {
                DocumentEntity entity = entityFromCursor(cursor, 0L);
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
