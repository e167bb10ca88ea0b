/*
 * Lets the user split a goods quantity across its stored batches and returns that split to the
 * caller. The caller passes a barcode, a JSON object mapping batch ids to quantities, and a
 * starting quantity. onRefreshData applies the JSON quantities to the loaded batches and gives the
 * list to FillBatchAdapter, which writes each edit straight into the shared mData entities and
 * calls refreshQuantity to update the filled total and the overall quantity label. The OK action
 * encodes the positive batch quantities back into JSON and returns them with the final quantity; a
 * reset action zeroes all rows.
 */
package by.evmetia.tsd.ui.batch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import by.brivenor.extentions.NumberExtentionsKt;
import by.brivenor.extentions.StringExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.ui.global.activities.ListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FillBatchActivity extends ListActivity {

    private FillBatchAdapter mAdapter;

    private List<BatchEntity> mData = null;
    private TextView mTextQuantity;
    /**
     * Quantity from the "quantity" extra; zero means no quantity was set beforehand, which makes
     * the overall quantity follow the batch total exactly.
     */
    private Double mInitialQuantity;
    private TextView mTextFilledQuantity;
    /**
     * JSON text from the "batch" extra, defaulting to empty; it is reapplied to the entities on
     * every onRefreshData.
     */
    private String mBatch;
    private String mBarcode;

    /**
     * Passed to the adapter, which calls it after every change of a row's quantity text.
     */
    FillBatchAdapter.OnChangeQuantityListener mOnChangeQuantityListener = this::refreshQuantity;

    /**
     * Worked case: with an initial quantity of 10 and the label showing 10, batch rows of 7 and 5
     * give a filled total of 12 and the label rises to 12. If the rows later drop to 4, the label
     * keeps 12 because the value is reread from the text view. Only a zero initial quantity makes
     * the label follow the total downwards.
     */
    private void refreshQuantity() {
        if (mAdapter == null) return;
        double filledQuantity = mData.stream().mapToDouble(batchEntity -> batchEntity.quantity).sum();
        mTextFilledQuantity.setText(NumberExtentionsKt.formatQuantity(filledQuantity));
        double quantity = StringExtentionsKt.parseDouble(mTextQuantity.getText().toString());
        if (!(mInitialQuantity == 0)) {
            if (filledQuantity > quantity) {
                quantity = filledQuantity;
            }
        } else {
            quantity = filledQuantity;
        }
        mTextQuantity.setText(NumberExtentionsKt.formatQuantity(quantity));
    }

    @Override
    protected void fetchData(@Nullable String query, @Nullable List<String> barcodesList) {
        super.fetchData(query, barcodesList);

        List<String> barcodes = new ArrayList<>();
        if (barcodesList != null) barcodes.addAll(barcodesList);

        BatchDao batchDao = new BatchDao();
        mData = batchDao.getListByBarcode(mBarcode, "date DESC");

        onRefreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fill_batch);

        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_batch);

        //Получаем номенклатуру
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBarcode = extras.getString("barcode");
            mBatch = extras.getString("batch", "");
            mInitialQuantity = extras.getDouble("quantity");
        }

        getListView().setChoiceMode(4);

        TextView mTextName = findViewById(R.id.name);
        GoodsDao goodsDao = new GoodsDao();
        GoodsEntity goodsEntity = goodsDao.getEntityByBarcode(mBarcode);
        if (goodsEntity != null) {
            mTextName.setText(goodsEntity.name);
        }

        mTextQuantity = findViewById(R.id.textQuantity);
        mTextQuantity.setText(NumberExtentionsKt.formatQuantity(mInitialQuantity));

        mTextFilledQuantity = findViewById(R.id.textFilledQuantity);

        // Runs after the text views above are assigned, since row binding triggers
        // refreshQuantity, which reads them.
        fetchData(null, null);

        refreshQuantity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reset_batches_quantity, menu);
        createOkButton(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_ok) {
            if (mAdapter == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return super.onOptionsItemSelected(item);
            }
            // Only positive quantities are encoded, keyed by batch id, and a repeated id keeps the
            // last entity's value. Example: rows A=2.5 and B=0 produce {"A":"2.5"}; with no
            // positive row the result is an empty string rather than an empty object.
            Map<String, String> mapBatch = new HashMap<>();
            double sumQuantity = 0;
            for (BatchEntity entity : mData) {
                double quantity = entity.quantity;
                sumQuantity += quantity;
                if (quantity > 0) {
                    mapBatch.put(entity.idBatch, String.valueOf(quantity));
                }
            }

            String batch = "";
            if (!mapBatch.isEmpty()) {
                JSONObject json = new JSONObject(mapBatch);
                batch = json.toString();
            }

            // Same rule as refreshQuantity, applied to the sum just computed, so the returned
            // quantity is never below the batch total.
            double quantity = StringExtentionsKt.parseDouble(mTextQuantity.getText().toString());
            if (!(mInitialQuantity == 0)) {
                if (sumQuantity > quantity) {
                    quantity = sumQuantity;
                }
            } else {
                quantity = sumQuantity;
            }

            Intent intent = new Intent();
            intent.putExtra("batch", batch);
            intent.putExtra("quantity", quantity);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (id == R.id.action_reset_batches_quantity) {
            if (mAdapter == null) return super.onOptionsItemSelected(item);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setCancelable(true);
            builder.setTitle(getResources().getString(R.string.reset));
            builder.setMessage(getResources().getString(R.string.question_reset_batches_quantity));
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.yes, (dialog, which) -> {

                for (BatchEntity entity : mData) {
                    entity.quantity = 0;
                }

                // Rebinding the visible rows runs setText on their quantity fields, which fires
                // the row watchers and so refreshes the totals through refreshQuantity.
                getListView().invalidateViews();

                dialog.cancel();
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        return super.onOptionsItemSelected(item);
    }

    //Обновить строки в списке
    @Override
    public void onRefreshData() {
        super.onRefreshData();

        // Values are read through toString and Double.valueOf, so both numeric values and the
        // string values written by the OK action are accepted.
        Map<String, Double> mapBatch = new HashMap<>();
        if (!TextUtils.isEmpty(mBatch)) {
            try {
                JSONObject jsonObject = new JSONObject(mBatch);
                Iterator<?> keys = jsonObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    mapBatch.put(key, Double.valueOf(jsonObject.get(key).toString()));
                }
            } catch (JSONException e) {
                // A malformed string is reported in a toast instead of stopping the screen, and
                // ids not read keep the quantities loaded from the database.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        for (BatchEntity entity : mData) {
            if (mapBatch.containsKey(entity.idBatch)) entity.quantity = mapBatch.get(entity.idBatch);
        }

        mAdapter = null;
        if (mData != null) mAdapter = new FillBatchAdapter(this, mData, mOnChangeQuantityListener);
        getListView().setAdapter(mAdapter);
        if (getListView().getAdapter() != null) ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }
}
