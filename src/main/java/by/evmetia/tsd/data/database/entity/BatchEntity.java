/*
 * Holds one batch row whose date, supplier, batch id, barcode, quantity, price and number map to
 * JSON keys of the same names; id, extra and supplier carry no annotation.
 */
package by.evmetia.tsd.data.database.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class BatchEntity {
    public Long id;
    @JsonProperty(value = "date")
    public Date date;
    @JsonProperty(value = "idSupplier")
    public String idSupplier;
    @JsonProperty(value = "idBatch")
    public String idBatch;
    @JsonProperty(value = "barcode")
    public String barcode;
    /**
     * quantity is a primitive, so an absent key leaves 0, while price is boxed and stays null.
     */
    @JsonProperty(value = "quantity")
    public double quantity;
    @JsonProperty(value = "price")
    public Double price;
    @JsonProperty(value = "number")
    public String number;

    public String extra;


    public AnaEntity supplier;
}
