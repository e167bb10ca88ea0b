/*
 * Holds one order line with barcode, quantity and price bound to JSON, local price and quantity
 * limits, three date bounds each way and four free-form fields. goods() looks up the goods by
 * barcode on first use and keeps it, and getNotNullFields filters out empty fields.
 */
package by.evmetia.tsd.data.database.entity;

import android.os.Build;
import android.text.TextUtils;

import by.evmetia.tsd.data.database.dao.GoodsDao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class OrderDetailEntity {
    public long id;
    @JsonProperty(value = "barcode")
    public String barcode;
    @JsonProperty(value = "quantity")
    public double quantity;
    @JsonProperty(value = "price")
    public double price;

    public double priceMax;
    public double priceMin;

    /**
     * Boxed, so these stay null until set, unlike priceMax and priceMin, which default to 0.
     */
    public Double quantityMax;
    public Double quantityMin;

    public Date[] dateMin;
    public Date[] dateMax;

    public String[] field = new String[4];

    public String foreground_color;
    public String background_color;

    public String idLoadUnit;

    public double trustAcceptPercent;

    /**
     * Returns the non-null, non-empty fields in order, e.g. {null, "x", "", "y"} gives [x, y]. The
     * stream branch needs API 24; the loop gives the same result below that.
     */
    public List<String> getNotNullFields() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Arrays.stream(field).filter(s -> !TextUtils.isEmpty(s)).collect(Collectors.toList());
        } else {
            List<String> list = new ArrayList<>();
            for (String s : field) {
                if (!TextUtils.isEmpty(s)) {
                    list.add(s);
                }
            }
            return list;
        }
    }

    /**
     * Creates dateMin and dateMax with three null slots each.
     */
    public OrderDetailEntity() {
        dateMin = new Date[3];
        dateMax = new Date[3];
    }

    private GoodsEntity goods = null;

    /**
     * A null lookup is not kept, so an unknown barcode is queried again on every call.
     */
    public GoodsEntity goods() {
        if (goods == null) {
            GoodsDao goodsDao = new GoodsDao();
            goods = goodsDao.getEntityByBarcode(this.barcode);
        }
        return goods;
    }
}
