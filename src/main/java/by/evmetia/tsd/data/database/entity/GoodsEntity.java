/*
 * Holds one goods record. Jackson binds barcode, gtin, name, main barcode, quantities, image,
 * price, capacity, unit, category and flags, and the rest are local columns such as colours, lot
 * type and six free-form fields. getNotNullFields returns the non-empty entries of field in slot
 * order. flag starts as GoodsFlags built from 0, and nothing in this class ties it to flags.
 */
package by.evmetia.tsd.data.database.entity;

import android.os.Build;
import android.text.TextUtils;

import by.evmetia.tsd.data.database.model.GoodsFlags;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class GoodsEntity {
    public long id;
    @JsonProperty(value = "barcode")
    public String barcode;
    @JsonProperty(value = "gtin")
    public String GTIN;
    @JsonProperty(value = "name")
    public String name;
    @JsonProperty(value = "main_barcode")
    public String mainBarcode;
    /**
     * quantity is a primitive, so an absent key leaves 0, while quantity_defect is boxed and stays
     * null when absent.
     */
    @JsonProperty(value = "quantity")
    public double quant;
    @JsonProperty(value = "quantity_defect")
    public Double quantDefect;

    @JsonProperty(value = "image")
    public String image;
    @JsonProperty(value = "price")
    public double price;
    @JsonProperty(value = "capacity")
    public double capacity;
    @JsonProperty(value = "unit")
    public String unit;
    @JsonProperty(value = "id_category")
    public String idCategory;
    @JsonProperty(value = "flags")
    public Long flags;
    public String foregroundColor;
    public String backgroundColor;
    public boolean split;
    public boolean ukz;
    public String ticket_data;
    public String lotType;
    public String nameUkzType;

    public double trustAcceptPercent;
    /**
     * Six slots, each null until set.
     */
    public String[] field = new String[6];

    /**
     * Keeps only entries that are neither null nor empty, in slot order, e.g. {"a", null, "", "b",
     * null, null} gives [a, b]. On API 24 (N) and above it uses a stream; below that an equivalent
     * loop does the same, since streams need API 24.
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

    public String country;
    public boolean weight;

    /**
     * DocumentEntity.resetLotsStatus calls flag.isMarked(), so flag must not be set to null.
     */
    public GoodsFlags flag = new GoodsFlags(0);

    @Override
    public String toString() {
        return "GoodsEntity{" +
                "naim='" + name + '\'' +
                '}';
    }
}
