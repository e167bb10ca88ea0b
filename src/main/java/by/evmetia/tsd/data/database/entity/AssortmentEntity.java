/*
 * Plain holder for one assortment row: supplier id, barcode, price and quantity figures, and
 * supplier and goods references that start null.
 */
package by.evmetia.tsd.data.database.entity;

public class AssortmentEntity {
    public Long id;

    public String idSupplier;
    public String barcode;
    public Double price;
    public Double quant;
    public Double minPrice;
    public Double maxpPice;
    public AnaEntity supplier = null;
    public GoodsEntity goods = null;
}
