/*
 * Bundles the rows that make up one document line: the document detail, the matched order detail
 * and all candidate order details, the goods record, batch and lot strings, a Classes.BAR value
 * and an optional assortment. It also carries running aggregates for quantities, prices and dates.
 * getOrderDetailByBarcode picks an entry from orderDetails by exact barcode match.
 */
package by.evmetia.tsd.data.database.model;

import android.os.Build;

import by.evmetia.tsd.data.database.entity.AssortmentEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.global.Classes;

import java.util.Date;
import java.util.List;

public class DocumentItemEntity {
    public DocumentDetailEntity     detail;
    public OrderDetailEntity        orderDetail;
    public List<OrderDetailEntity>  orderDetails;
    public GoodsEntity              goods;
    public String                   batch;
    public String                   lot;
    public Classes.BAR              bar = new Classes.BAR();

    public AssortmentEntity assortment = null;
    // агрегаты
    public double                   quantSum = 0;
    public double                   extraQuantSum = 0;
    public double                   minPrice = 0, maxPrice = 0;
    /**
     * Boxed so they can start as null, unlike minPrice and maxPrice, which start at 0.
     */
    public Double                   minQuant = null, maxQuant = null;
    /**
     * Each array has three slots, all null until something fills them.
     */
    public Date[]                   minDate = new Date[3];
    public Date[]                   maxDate = new Date[3];

    public OrderDetailEntity getOrderDetailByBarcode(String barcode) {
        // Returns null when the list is null or empty; a null barcode with a non-empty list throws
        // NullPointerException from barcode.equals.
        if (orderDetails == null || orderDetails.isEmpty()) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            orderDetail = orderDetails.stream()
                    .filter(o -> barcode.equals(o.barcode))
                    .findAny().orElse(null);
            return orderDetail;
        } else {
            for (OrderDetailEntity o : orderDetails) {
                if (barcode.equals(o.barcode)) return o;
            }
        }
        return null;
    }
}
