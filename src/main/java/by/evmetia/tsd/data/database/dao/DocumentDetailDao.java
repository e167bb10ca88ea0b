/*
 * Stores the detail rows of documents in the pos table, each linked to its document through iddok.
 * entityFromCursor and contentValuesFromEntity convert between rows and entities, using the same
 * date formats in both directions so that dates round-trip. The query helpers find rows of one
 * document by barcode, replace value, lot text, analytics or load unit, and sum quantities per
 * barcode. Most of them build their WHERE clause with bound arguments through
 * BaseDao.SelectionBuilder. DocumentDao uses getEntitiesByIdDocument and deleteByIdDocument when
 * it deletes a document.
 */
package by.evmetia.tsd.data.database.dao;

import android.content.ContentValues;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sqlite.database.sqlite.SQLiteCursor;

public class DocumentDetailDao extends BaseDao<DocumentDetailEntity> {

    public DocumentDetailDao() {
        // Table name for tableName(); the unit-load join below also writes pos literally.
        super("pos");
    }

    /**
     * Maps one pos row. It is public because the base-class helpers and the joined query in
     * getEntitiesByUnitBarcode return rows that are shaped as pos.*.
     */
    @Override
    public DocumentDetailEntity entityFromCursor(SQLiteCursor cursor, long id) {
        if (cursor != null) {
            DocumentDetailEntity entity = new DocumentDetailEntity();
            entity.id = cursor.getLong("_id");
            entity.idDocument = cursor.getLong("iddok");
            // dv holds a date and time, while date1 and date2 below hold only a date; each is
            // parsed with its matching format.
            entity.date = DateExtentions.parseDate(cursor.getString("dv", ""), DateExtentions.FORMAT_YYYY_MM_DD_HH_MM_SS);
            entity.barcode = cursor.getString("barcode", "");
            entity.batch = cursor.getString("batch", "");
            entity.mark = cursor.getString("mark", "");
            entity.quantity = cursor.getDouble("quant");
            entity.quantityOrder = cursor.getDouble("quant_order");
            entity.extraQuantity = cursor.getDouble("extraquant");
            entity.quantityTeam = cursor.getDouble("quantity_team");
            entity.price = cursor.getDouble("price");
            // A null default lets a missing line number stay null instead of becoming 0.
            entity.npp = cursor.getInt("npp", null);
            entity.comment = cursor.getString("comment", "");
            entity.image = cursor.getString("image", "");
            String date1 = cursor.getString("date1", "");
            String date2 = cursor.getString("date2", "");
            entity.date1 = DateExtentions.parseDate(date1, DateExtentions.FORMAT_YYYY_MM_DD);
            entity.date2 = DateExtentions.parseDate(date2, DateExtentions.FORMAT_YYYY_MM_DD);
            // Indices 1 to 3 match the field1 to field3 columns; index 0 is not set here.
            entity.field[1] = cursor.getString("field1", "");
            entity.field[2] = cursor.getString("field2", "");
            entity.field[3] = cursor.getString("field3", "");
            entity.replace = cursor.getString("replace", "");
            entity.replaceBy = cursor.getString("replaceby", "");
            entity.idAna1 = cursor.getString("ana1", "");
            entity.idAna2 = cursor.getString("ana2", "");
            // A missing load unit stays null rather than becoming empty text.
            entity.idLoadUnit = cursor.getString("unit_load", null);
            // Read as a plain double, so a NULL in this column comes back as whatever the cursor
            // gives for NULL.
            entity.trustAcceptPercent = cursor.getDouble("trust_accept_percent");

            return entity;
        } else {
            return null;
        }
    }

    @Override
    protected ContentValues contentValuesFromEntity(DocumentDetailEntity entity) {
        // Every column except _id is written, with the same date formats used for reading. The row
        // key is set by insert or passed to update.
        ContentValues cv = new ContentValues();
        cv.put("dv", DateExtentions.toString(entity.date, DateExtentions.FORMAT_YYYY_MM_DD_HH_MM_SS));
        cv.put("iddok", entity.idDocument);
        cv.put("quant", entity.quantity);
        cv.put("quant_order", entity.quantityOrder);
        cv.put("extraquant", entity.extraQuantity);
        cv.put("quantity_team", entity.quantityTeam);
        cv.put("barcode", entity.barcode);
        cv.put("batch", entity.batch);
        cv.put("mark", entity.mark);
        cv.put("npp", entity.npp);
        cv.put("price", entity.price);
        cv.put("date1", DateExtentions.toString(entity.date1, DateExtentions.FORMAT_YYYY_MM_DD));
        cv.put("date2", DateExtentions.toString(entity.date2, DateExtentions.FORMAT_YYYY_MM_DD));
        cv.put("field1", entity.field[1]);
        cv.put("field2", entity.field[2]);
        cv.put("field3", entity.field[3]);
        cv.put("comment", entity.comment);
        cv.put("image", entity.image);
        cv.put("replace", entity.replace);
        cv.put("replaceby", entity.replaceBy);
        cv.put("ana1", entity.idAna1);
        cv.put("ana2", entity.idAna2);
        cv.put("unit_load", entity.idLoadUnit);
        cv.put("trust_accept_percent", entity.trustAcceptPercent);

        return cv;
    }

    @Override
    public DB.ExecResult createTable() {
        // Each step returns on the first failure, so a failed column stops all remaining columns
        // and indexes.
        DB.ExecResult result = super.createTable();
        if (!result.result) {
            return result;
        }
        result = addColumn("iddok", "INTEGER", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("dv", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("barcode", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("batch", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("mark", "TEXT", "");
        if (!result.result) {
            return result;
        }
        // Quantity and price columns are created with no default value, unlike quantity_team,
        // which defaults to 0.
        result = addColumn("quant", "REAL", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("quant_order", "REAL", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("extraquant", "REAL", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("price", "REAL", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("npp", "INTEGER", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("comment", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("image", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("date1", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("date2", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("field1", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("field2", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("field3", "TEXT", "");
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
        result = addColumn("replaceby", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("replace", "TEXT", "");
        if (!result.result) {
            return result;
        }
        result = addColumn("quantity_team", "REAL", "0");
        if (!result.result) {
            return result;
        }
        result = addColumn("unit_load", "TEXT", null);
        if (!result.result) {
            return result;
        }
        result = addColumn("trust_accept_percent", "REAL", null);
        if (!result.result) {
            return result;
        }
        // index
        result = createIndex("iddok", "iddok");
        if (!result.result) {
            return result;
        }
        result = createIndex("barcode", "barcode");
        if (!result.result) {
            return result;
        }
        result = createIndex("replace", "replace");
        if (!result.result) {
            return result;
        }
        result = createIndex("unit_load", "unit_load");
        return result;
    }

    /**
     * The document id is bound as text. Returns null rather than an empty list when the document
     * has no rows; DocumentDao.deleteWithLinks checks for that.
     */
    public List<DocumentDetailEntity> getEntitiesByIdDocument(Long idDocument) {
        SQLiteCursor cursor = database().query(
                tableName(),
                null,
                String.format("%s=?", "iddok"),
                new String[] {
                        String.valueOf(idDocument)
                },
                null,
                null,
                null
        );
        List<DocumentDetailEntity> entities = null;
        if (cursor != null && cursor.moveToFirst()) {
            entities = new ArrayList<>();
            do {
                DocumentDetailEntity entity = entityFromCursor(cursor, 0L);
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

    public void deleteByIdDocument(Long idDocument) {
        // When called from DocumentDao.deleteWithLinks, this runs inside its transaction and is
        // rolled back with the other deletes if any of them throws.
        database().delete(
                tableName(),
                String.format("%s=?", "iddok"),
                new String[]{
                        String.valueOf(idDocument)
                }
        );
    }

    public DocumentDetailEntity getDetailWithFirstReplace(long idDocument, String field1) {
        // Locale.ROOT keeps the formatted document id in ASCII digits whatever the device locale.
        // The replace value is bound, and String.valueOf turns a null field1 into the text null.
        // limit 1 with no ordering returns whichever matching row SQLite reads first.
        String query = String.format(Locale.ROOT,
                "select * from %s where iddok=%d and replace=? limit 1",
                tableName(), idDocument);
        DocumentDetailEntity result = null;
        SQLiteCursor cursor = database().rawQuery(query, new String[]{String.valueOf(field1)});
        if (cursor != null && cursor.moveToFirst()) {
            result = entityFromCursor(cursor, 0L);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public void updateReplaceBy(long id, String replaceBy) {
        // Reloads the row, sets replaceBy and rewrites all columns from the loaded values; an
        // unknown id changes nothing.
        DocumentDetailEntity entity = new DocumentDetailDao().getEntityById(id);
        if (entity != null) {
            entity.replaceBy = replaceBy;
            update(entity, id);
        }
    }

    public boolean detailsContainsLot(long idDocument, String lot) {
        // Substring test: lot is wrapped in % so that any mark containing it matches, and a % or _
        // inside lot acts as a wildcard. SQLite LIKE ignores ASCII case by default. The limit of 1
        // is enough because only existence matters.
        SQLiteCursor cursor = database().query(
                tableName(),
                null,
                "iddok=? and mark like ?",
                new String[]{
                        String.valueOf(idDocument),
                        "%" + lot + "%"
                },
                null,
                null,
                null,
                "1"
        );
        boolean result = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public DocumentDetailEntity getEntityByBarcode(long idDocument, String barcode) {
        // The builder joins the conditions with AND and collects their arguments in the same
        // order.
        BaseDao.SelectionBuilder builder = new BaseDao.SelectionBuilder();
        builder.and("iddok = ?", idDocument);
        builder.and("barcode = ?", barcode);
        return getEntity(builder.selection(), builder.selectionArgs());
    }

    public DocumentDetailEntity getEntityByBarcodeWithEmptyDate(long idDocument, String barcode) {
        BaseDao.SelectionBuilder builder = new BaseDao.SelectionBuilder();
        builder.and("iddok = ?", idDocument);
        builder.and("barcode = ?", barcode);
        // IFNULL makes NULL and empty dv compare equal, so rows without a date match either way.
        builder.and("IFNULL(dv,'') = ?", "");
        return getEntity(builder.selection(), builder.selectionArgs());
    }

    public List<DocumentDetailEntity> getEntitiesByUnitBarcode(long idDocument, String unitCode) {
        BaseDao.SelectionBuilder builder = new BaseDao.SelectionBuilder();
        builder.and("iddok = ?", idDocument);
        // Joins each detail to the unitload rows whose skuBarcode equals its barcode and keeps
        // those whose load-unit barcode is unitCode. Only pos columns are returned.
        builder.and("unitload.barcode = ?", unitCode);
        return getEntities("pos LEFT JOIN unitload ON pos.barcode = unitload.skuBarcode",
                        new String[]{"pos.*"}, builder.selection(), builder.selectionArgs(), null, null, null);
    }

    public DocumentDetailEntity getEntityByBarcodeAna(long idDocument, String barcode, String ana1, String ana2) {
        BaseDao.SelectionBuilder builder = new BaseDao.SelectionBuilder();
        builder.and("iddok = ?", idDocument);
        builder.and("barcode = ?", barcode);
        // A null analytic becomes '' and is compared with IFNULL of the column, so null, NULL and
        // empty text all match each other; e.g. ana1 null matches rows whose ana1 is NULL or ''.
        builder.and("IFNULL(ana1,'') = ?", ana1 == null ? "" : ana1);
        builder.and("IFNULL(ana2,'') = ?", ana2 == null ? "" : ana2);
        return getEntity(builder.selection(), builder.selectionArgs());
    }

    public double getDetailsQuantityByBarcode(long idDocument, String barcode) {
        String[] projection = {
                "sum(quant)"
        };
        BaseDao.SelectionBuilder builder = new BaseDao.SelectionBuilder();
        builder.and("iddok = ?", idDocument);
        builder.and("barcode = ?", barcode);
        // Sums quant over the document's rows with this barcode, e.g. rows of 3 and 2.5 give 5.5.
        // With no matching rows, SUM still returns one row, holding NULL.
        SQLiteCursor cursor = database().query(tableName(), projection, builder.selection(), builder.selectionArgs(),
                null, null, null);
        double result = 0d;
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public double getDetailsExtraQuantityByBarcode(long idDocument, String barcode) {
        String[] projection = {"sum(extraquant)"};
        BaseDao.SelectionBuilder builder = new BaseDao.SelectionBuilder();
        builder.and("iddok = ?", idDocument);
        builder.and("barcode = ?", barcode);
        // Same as getDetailsQuantityByBarcode, but sums extraquant.
        SQLiteCursor cursor = database().query(tableName(), projection, builder.selection(), builder.selectionArgs(),
                null, null, null);
        double result = 0d;
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

}
