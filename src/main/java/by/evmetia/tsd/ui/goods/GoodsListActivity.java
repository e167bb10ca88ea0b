package by.evmetia.tsd.ui.goods;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.global.Barcode;
import by.evmetia.tsd.global.Classes;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.Voices;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.obmen.lsfusion.LsfObmen;

import java.util.ArrayList;
import java.util.List;

/**
 * The goods reference: search, stock-only filter and the goods' info.
 * The search runs through SearchGoodsAdapter's filter (search fields and stock-only from the
 * preferences "GoodsSearchFields" / "GoodsStockOnly"); the found goods, or those of a scanned
 * barcode, are shown with GoodsListAdapter.
 */
public class GoodsListActivity extends ListActivity {

    private SearchGoodsAdapter mSearchAdapter;
    private String mQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_list_goods);
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_goodslist_title);

        mSearchAdapter = new SearchGoodsAdapter(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        getMenuInflater().inflate(R.menu.stock_only, menu);
        getMenuInflater().inflate(R.menu.goods_search_fields, menu);
        getMenuInflater().inflate(R.menu.online_ik, menu);
        getMenuInflater().inflate(R.menu.voice_promotion_item, menu);
        menu.findItem(R.id.action_stock_only).setChecked(Preferences.getBoolean("GoodsStockOnly", false));
        menu.findItem(R.id.action_online_ik).setChecked(Preferences.general.onlineIk);
        menu.findItem(R.id.action_voice_promo_pricechecker).setChecked(Preferences.general.voicePromoPriceChecker);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_stock_only) {
            item.setChecked(!item.isChecked());
            Preferences.setBoolean("GoodsStockOnly", item.isChecked());
            // SearchGoodsAdapter reads the flag once, so a new one takes the change.
            mSearchAdapter = new SearchGoodsAdapter(this);
            fetchData(mQuery, null);
            return true;
        }
        if (id == R.id.action_online_ik) {
            item.setChecked(!item.isChecked());
            Preferences.setBoolean(getString(R.string.pref_GENERAL_ONLINE_IK), item.isChecked());
            Preferences.general.onlineIk = item.isChecked();
            return true;
        }
        if (id == R.id.action_voice_promo_pricechecker) {
            item.setChecked(!item.isChecked());
            Preferences.setBoolean(getString(R.string.pref_GENERAL_VOICE_PROMO_PRICECHECKER), item.isChecked());
            Preferences.general.voicePromoPriceChecker = item.isChecked();
            return true;
        }
        if (id == R.id.action_goods_search_fields) {
            DialogExtentions.dialogWithGoodsSearchFields(this, (dialog, columns) -> {
                Preferences.setString("GoodsSearchFields", columns);
                fetchData(mQuery, null);
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        fetchData(newText, null);
        return super.onQueryTextChange(newText);
    }

    @Override
    protected void fetchData(String query, List<String> params) {
        super.fetchData(query, params);
        mQuery = query == null ? "" : query;
        if (TextUtils.isEmpty(mQuery.trim())) {
            showGoods(null);
            return;
        }
        mSearchAdapter.getFilter().filter(mQuery, count -> {
            List<GoodsEntity> goods = new ArrayList<>();
            for (int i = 0; i < count; i++)
                goods.add(mSearchAdapter.getItem(i));
            showGoods(goods);
        });
    }

    /**
     * With the online check on, the server is asked first (LsfObmen.reqGoods stores its answer).
     */
    @Override
    public void onScanner(ScannerData data) {
        Classes.BAR bar = Barcode.parseBarcode(data);
        if (Preferences.general.onlineIk && Preferences.online.enable) {
            new LsfObmen(this).reqGoods(bar, null, new LsfObmen.OnFetchGoodsListener() {
                @Override
                public void onSuccess(Classes.BAR bar) {
                    showScanned(bar);
                }

                @Override
                public void onError(Classes.BAR bar, int errCode, String errMessage) {
                    DialogExtentions.error(GoodsListActivity.this, R.string.warning, errMessage);
                }

                @Override
                public void onNotFound(Classes.BAR bar) {
                    DialogExtentions.alert(GoodsListActivity.this, R.string.goods_not_found);
                }
            });
            return;
        }
        showScanned(bar);
    }

    private void showScanned(Classes.BAR bar) {
        List<GoodsEntity> goods = new GoodsDao().getEntitiesByBarcode(bar.code);
        showGoods(goods);
        if (getListView().getAdapter() == null)
            DialogExtentions.alert(this, R.string.goods_not_found);
        else if (Preferences.general.voicePromoPriceChecker && goods.get(0).flag.isPromotion())
            Voices.getInstance().play(R.raw.promotion);
    }

    private void showGoods(List<GoodsEntity> goods) {
        GoodsListAdapter adapter = null;
        if (goods != null && !goods.isEmpty()) {
            adapter = new GoodsListAdapter(this, goods,
                    image -> DialogExtentions.dialogWithImage(this, image),
                    (menuId, goodsId, position) -> {
                        if (menuId == R.id.info)
                            DialogExtentions.dialogWithGoodsInfo(this, goodsId);
                        else if (menuId == R.id.goods_batches)
                            DialogExtentions.dialogWithBatchList(this, goodsId);
                    });
        }
        getListView().setAdapter(adapter);
    }
}
