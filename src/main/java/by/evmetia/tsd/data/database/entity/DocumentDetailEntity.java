/*
 * Holds one line of a document and loads its owning document and its goods on demand.
 * documentEntity() and goodsEntity() each query through their DAO and keep the result in a private
 * field, so later calls reuse it. A null lookup result is not kept, so the query runs again on the
 * next call. getBathQuantity totals the JSON held in batch, and getTrustAcceptPercent falls back
 * from the line's percent to the goods' percent.
 */
package by.evmetia.tsd.data.database.entity;

import android.text.TextUtils;

import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentDetailEntity {
    public long id;
    public long idDocument;
    public Integer npp;
    public String image;
    public String barcode;
    public String batch;
    public double quantity;
    public double quantityTeam;
    public double quantityOrder;
    public double extraQuantity;
    public double price;
    public Date date;
    public String comment;
    public String mark;
    public String replace;
    public Date date1;
    public Date date2;
    public String idAna1;
    public String idAna2;
    /**
     * Four slots, each null until set.
     */
    public String[] field = new String[4];
    public String idLoadUnit;
    public int acceptedFlag = 0;
    public String replaceBy;

    public double trustAcceptPercent;

    private DocumentEntity documentEntity;

    public DocumentEntity documentEntity() {

        if (documentEntity == null) {
            documentEntity = new DocumentDao().getEntityById_2(this.idDocument);
        }

        return documentEntity;
    }

    /**
     * Parses batch as a JSON object and adds the values of all its keys, e.g. {"A":2,"B":1.5}
     * gives 3.5. A null or empty batch, or text that is not a JSON object, gives 0.
     */
    public double getBathQuantity() {
        if (TextUtils.isEmpty(this.batch)) {
            return 0;
        }

        double result = 0;
        try {
            JSONObject jsonObject = new JSONObject(this.batch);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                result += Double.valueOf(value.toString());
            }
        } catch (JSONException e) {
            return 0;
        }

        return result;
    }

    public double getTrustAcceptPercent() {
        if (this.trustAcceptPercent > 0) {
            return this.trustAcceptPercent;
        }
        GoodsEntity goodsEntity = goodsEntity();
        if (goodsEntity != null) {
            if (goodsEntity.trustAcceptPercent > 0) {

                return goodsEntity.trustAcceptPercent;
            }
        }
        return 0;
    }

    private GoodsEntity goodsEntity;

    public GoodsEntity goodsEntity() {
        if (this.goodsEntity == null) {
            this.goodsEntity = new GoodsDao().getEntityByBarcode(this.barcode);
        }
        return this.goodsEntity;
    }
}
