/*
 * Holds one document header and reaches its lines, lots and supplier through DAOs created on each
 * call, so none of those results are cached. ana has four slots, and the caller fills vop and
 * supplier; preferences() never returns null. resetLotsStatus runs inside one database
 * transaction: it resets the document's scanned lots, then zeroes quantity on each line whose
 * goods are marked.
 */
package by.evmetia.tsd.data.database.entity;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.BaseDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.global.VopPreferences;

import java.util.Date;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DocumentEntity {
    public long id;

    public String idVop;
    public String number;
    public Date date;
    public String comment;
    public String uuid;
    public double amount;
    public double quantity;
    public double extraQuantity;
    public int closed;
    public Integer labelCount;

    public int processed;

    public VopEntity vop = null;
    public AnaEntity[] ana;
    public AnaEntity supplier = null;

    /**
     * Creates the four ana slots, index 0 to 3, all null; getDocumentSupplier reads only slots 1
     * to 3.
     */
    public DocumentEntity() {
        ana = new AnaEntity[4];
        for (int i = 0; i <= 3; i++)
            ana[i] = null;
    }

    public List<CategoryEntity> categories = null;
    public String numberOrders;
    public int detailsCount;
    public TeamWorkUser teamWorkUser;
    public int teamWork;

    /**
     * Login and display name of a team-work user attached to the document.
     */
    public static class TeamWorkUser {
        public String login;
        public String name;
    }

    /**
     * Scans ana slots 1 to 3 in order, skipping slot 0. For each slot whose idAna starts with the
     * fixed prefix, ignoring case, it looks that id up through AnaDao and returns the first lookup
     * that is found. Returns null when no slot matches or no lookup succeeds. A filled slot must
     * have a non-null idAna.
     */
    public AnaEntity getDocumentSupplier() {
        AnaEntity vopSupplier = null;
        for (int i = 1; i <= 3; i++) {
            if (ana[i] != null) {
                String idAna = ana[i].idAna;
                String uppercase = idAna.toUpperCase();
                if (uppercase.startsWith("ПС".toUpperCase())) {
                    AnaDao anaDao = new AnaDao();
                    vopSupplier = anaDao.getEntityByAna(idAna);
                    if (vopSupplier != null) {
                        return vopSupplier;
                    }
                }
            }
        }
        return vopSupplier;
    }

    /**
     * Runs a fresh query on every call, so callers that loop should keep the returned list.
     */
    public List<DocumentDetailEntity> details() {
        return new DocumentDetailDao().getEntitiesByIdDocument(id);
    }

    /**
     * Delegates to DocumentDetailDao, keyed by this document's id and the barcode.
     */
    public double getQuantityByBarcode(String barcode) {
        return new DocumentDetailDao().getDetailsQuantityByBarcode(this.id, barcode);
    }

    /**
     * Same lookup as getQuantityByBarcode, but for the extra quantity.
     */
    public double getExtraQuantityByBarcode(String barcode) {

        return new DocumentDetailDao().getDetailsExtraQuantityByBarcode(this.id, barcode);
    }

    /**
     * Returns the vop's preferences when vop and its preferences are both set, otherwise a new
     * default VopPreferences.
     */
    public VopPreferences preferences() {
        VopPreferences preferences = null;
        if (this.vop != null) {
            preferences = this.vop.preferences;
        }
        if (preferences == null) {
            preferences = new VopPreferences();
        }
        return preferences;
    }

    public boolean existMark(String mark) {
        return new DocumentDetailDao().detailsContainsLot(this.id, mark);
    }

    public DocumentDetailEntity findFirstReplace(String barcode) {
        return new DocumentDetailDao().getDetailWithFirstReplace(this.id, barcode);
    }

    /**
     * Resets lots and lines together, so a caller sees either both changes or neither.
     */
    public void resetLotsStatus() {
        SQLiteDatabase writableDatabase = DB.getInstance().getDatabase();
        try {
            writableDatabase.beginTransaction();
            BaseDao<DocumentDetailEntity> dao = new DocumentDetailDao();
            // Lots are reset before the lines are read. The reset and the line updates both sit
            // between beginTransaction and setTransactionSuccessful, so an exception in either
            // skips the success mark.
            new ScannedLotDao().resetDocument(this.id);
            List<DocumentDetailEntity> details = details();
            if (details != null) {
                for (DocumentDetailEntity detail : details) {
                    GoodsEntity goodsEntity = detail.goodsEntity();
                    if (goodsEntity != null) {
                        // Only lines whose goods exist and are flagged as marked get quantity 0;
                        // all other lines keep their quantity.
                        if (goodsEntity.flag.isMarked()) {
                            detail.quantity = 0;
                            dao.update(detail, detail.id);

                        }
                    }
                }
            }
            writableDatabase.setTransactionSuccessful();
        } catch (Exception ex) {

        }
        // Runs after the try whether or not the body threw; without the success mark the
        // transaction's changes are rolled back.
        writableDatabase.endTransaction();
    }
}
