/*
 * Holds one order header and its lines. details() loads the lines by order number through
 * OrderDetailDao on first use and keeps the list; setDetalis or the JSON details key can also
 * supply it. getDetailCount, getOrderAmount and getOrderDetailByBarcode all read that list, so
 * each may trigger the first load. getNotNullFields filters the four free-form fields.
 */
package by.evmetia.tsd.data.database.entity;

import android.os.Build;
import android.text.TextUtils;

import by.evmetia.tsd.data.database.dao.OrderDetailDao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class OrderEntity {
    public long id;
    @JsonProperty(value = "idSupplier")
    public String idSupplier;
    @JsonProperty(value = "date")
    public Date date;
    @JsonProperty(value = "number")
    public String number;
    public String vops;
    public Integer labelCount;
    private String properties;
    @JsonProperty(value = "details")
    private List<OrderDetailEntity> detailsList = null;

    public AnaEntity supplier = null;

    public String[] field = new String[4];

    /**
     * Loads only while detailsList is null, so a list set earlier, even an empty one, is kept. A
     * null result from the DAO leads to a new query on the next call. number must be set before
     * the first call.
     */
    public List<OrderDetailEntity> details() {
        if (this.detailsList == null) {

            OrderDetailDao orderDetailDao = new OrderDetailDao();
            this.detailsList = orderDetailDao.getDetailsByNumberOrder(this.number, null, null);
        }
        return this.detailsList;
    }

    /**
     * Replaces the kept lines; passing null makes the next details() call query again.
     */
    public void setDetalis(List<OrderDetailEntity> detalis) {
        this.detailsList = detalis;
    }

    /**
     * Returns 0 when no lines could be loaded.
     */
    public int getDetailCount() {
        List<OrderDetailEntity> details = details();
        return details != null ? details.size() : 0;
    }

    public double getOrderAmount() {
        List<OrderDetailEntity> details = details();
        if (details == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return details.stream().mapToDouble(i -> i.price * i.quantity).sum();
        } else {
            double sumPrice = 0;
            for (OrderDetailEntity orderDetail : details) {
                sumPrice += (orderDetail.price * orderDetail.quantity);
            }
            return sumPrice;
        }
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Integer processed;

    public Integer promo;

    public List<CategoryEntity> categories;


    /**
     * Same filter as the other entities: non-null, non-empty fields in slot order.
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
     * Returns a line whose barcode equals the argument, or null when there are no lines or none
     * match; barcode must not be null. With duplicate barcodes the loop returns the first, while
     * findAny promises no particular one.
     */
    public OrderDetailEntity getOrderDetailByBarcode(String barcode) {
        List<OrderDetailEntity> details = details();
        if (details == null || details.isEmpty()) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return details.stream().filter(i -> barcode.equals(i.barcode)).findAny().orElse(null);
        } else {
            for (OrderDetailEntity orderDetail : details) {
                if (barcode.equals(orderDetail.barcode))
                    return orderDetail;
            }
            return null;
        }
    }
}
