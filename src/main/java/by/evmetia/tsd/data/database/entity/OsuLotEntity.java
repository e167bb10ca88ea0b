/*
 * Plain row linking a lot id and a barcode to a document by id.
 */
package by.evmetia.tsd.data.database.entity;

public class OsuLotEntity {
    public long id;
    public long idDocument;
    public String barcode;
    public String idLot;

}
