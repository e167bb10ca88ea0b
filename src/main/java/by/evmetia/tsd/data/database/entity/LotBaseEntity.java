/*
 * Shared columns of a lot row that LotEntity and ScannedLotEntity extend: document id, lot id,
 * barcode, parent lot id, serial, type, GTIN and aggregation mark.
 */
package by.evmetia.tsd.data.database.entity;

public abstract class LotBaseEntity<T> {
    public long id;
    public long idDocument;
    public String idLot;
    public String barcode;
    public String idParent;
    public String serial;
    public String type;
    public boolean aggregation;
    public String GTIN;
    public String documentNumber;

    public LotBaseEntity() {

    }

}
