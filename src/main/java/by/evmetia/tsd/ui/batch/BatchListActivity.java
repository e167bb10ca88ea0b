/*
 * Shows the batches stored for one goods barcode, newest first, as a read-only list under a header
 * with the goods name and barcode. onCreate reads the barcode from the launching intent and fills
 * the header. The batches are loaded on each onResume through fetchData, which queries BatchDao
 * and hands the result to onRefreshData to rebuild the adapter.
 */
package by.evmetia.tsd.ui.batch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import by.brivenor.HtmlBuilder;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.ui.global.activities.ListActivity;

import java.util.ArrayList;
import java.util.List;

public class BatchListActivity extends ListActivity {

    private BatchListAdapter mAdapter;

    /**
     * Null until fetchData runs; while null, onRefreshData leaves the list without an adapter.
     */
    private List<BatchEntity> mData = null;
    /**
     * Barcode passed in the "barcode" extra; stays null when the intent carries no extras.
     */
    private String mBarcode;

    @Override
    protected void fetchData(@Nullable String query, @Nullable List<String> barcodesList) {
        super.fetchData(query, barcodesList);

        boolean isEmptyQuery = TextUtils.isEmpty(query);
        List<String> barcodes = new ArrayList<>();
        if (barcodesList != null) barcodes.addAll(barcodesList);

        BatchDao batchDao = new BatchDao();
        // The whole list is reloaded on every call, so each return to the screen reflects the
        // current database contents.
        mData = batchDao.getListByBarcode(mBarcode, "date DESC");

        onRefreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_batch);

        //Получаем номенклатуру
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBarcode = extras.getString("barcode");
        }

        //Отображаем выбранный товар
        GoodsDao goodsDao = new GoodsDao();
        GoodsEntity goodsEntity = goodsDao.getEntityByBarcode(mBarcode);
        // The divider and header label are shown only when the barcode matches a goods record;
        // otherwise they are left untouched.
        if (goodsEntity != null) {
            findViewById(R.id.divider).setVisibility(View.VISIBLE);

            TextView lbl1_1 = findViewById(R.id.label1_1);
            lbl1_1.setVisibility(View.VISIBLE);
            lbl1_1.setText(
                    new HtmlBuilder(goodsEntity.name)
                            .large()
                            .color("#303F9F")
                            .newLine()
                            .append(new HtmlBuilder(goodsEntity.barcode).color("#000000"))
                            .toSpanned()
            );
        }

        onRefreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    //Обновить строки в списке
    @Override
    public void onRefreshData() {
        super.onRefreshData();

        // A fresh adapter is built on each refresh rather than updating the old one; with no data
        // the list view gets a null adapter and the notify below is skipped.
        mAdapter = null;
        if (mData != null) mAdapter = new BatchListAdapter(this, mData);
        getListView().setAdapter(mAdapter);
        if (getListView().getAdapter() != null) ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchData(null, null);
    }
}
