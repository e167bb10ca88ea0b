/*
 * Lists orders filtered by supplier, operation type ("vop" extra), the processed switch and search
 * text. Tapping an order opens its details. When the screen was started for a result, checked
 * orders can be returned instead. onCreate reads the extras, sets the choice mode, builds the
 * supplier spinner and loads the list. Every reload goes through fetchData, which schedules the
 * DAO query on a Handler; the query then hands off to onRefreshData to rebuild the adapter. The
 * action-mode OK button sends back the numbers of the checked orders and the first supplier key
 * found among them.
 */
package by.evmetia.tsd.ui.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import by.brivenor.searchablespinner.SearchableSpinner;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.SimpleArrayList;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.adapters.SimpleListAdapter;

import java.util.ArrayList;
import java.util.List;

public class OrderListActivity extends ListActivity {
    private OrderListAdapter mAdapter = null;
    private List<OrderEntity> mData = null;
    private VopEntity vopEntity;
    /**
     * The supplier key passed to the DAO. onCreate replaces it with the "supplier" extra, which
     * may be null, and spinner selections replace it later.
     */
    private String mSupplier = "";
    /**
     * getCallingActivity is non-null only when the screen was started for a result. That case
     * switches the list to a checkable mode and adds the OK button.
     */
    private Object mCallingActivity;
    private SearchableSpinner mSpinnerSupplier;
    private SwitchCompat mSwitchProcessed;

    @Override
    protected void fetchData(String whereClause, List<String> args) {
        super.fetchData(whereClause, args);
        // An empty filter becomes "1=1", so the DAO always receives a condition, and that
        // condition holds for every row.
        if (TextUtils.isEmpty(whereClause))
            whereClause = "1=1";
        int isProcessed=0;
        // The args are copied into final locals because the lambda below can only capture
        // effectively final variables.
        final List<String> finalArgs=new ArrayList<>();
        if (args != null)
            finalArgs.addAll(args);
        final String finalWhereClause=whereClause;
        // The switch is null until the options menu has been prepared, so early loads always ask
        // for isProcessed 0.
        if (mSwitchProcessed != null && mSwitchProcessed.isChecked())
            isProcessed = 1;
        final int finalIsProcessed = isProcessed;
        // The no-argument Handler posts to the calling thread's looper, so the query runs 50 ms
        // later on this same thread, not in the background. Each call schedules its own query, and
        // whichever runs last leaves its rows in mData.
        new Handler().postDelayed(() -> {
            OrderDao dao = new OrderDao();
            // The last flag is true only when a vop was found and its preferences set
            // selectOrdersForOperation.
            mData = dao.getEntities(mSupplier, vopEntity == null ? null : vopEntity.idVop, finalIsProcessed, finalWhereClause, finalArgs.toArray(new String[0]), vopEntity != null && vopEntity.preferences.selectOrdersForOperation);
            onRefreshData();
        }, 50);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            ArrayList<String> outArr = new ArrayList<>();
            List<Integer> checkedItemPositions;
            // onCreate sets mode 4 for a single-choice vop and mode 3 otherwise. Only mode 3 takes
            // every checked position; the other modes use just the first one.
            if (getListView().getChoiceMode() == 3) {

                checkedItemPositions = getListView().getCheckedPositions();

            } else {
                int pos = getListView().getCheckedPositions().get(0);
                checkedItemPositions = new ArrayList<>();
                checkedItemPositions.add(pos);
            }
            // Keeps the supplier of the first order that has one. For example, orders A (no
            // supplier), B (X) and C (Y) give "X".
            String supplier = "";
            for (int pos : checkedItemPositions) {
                long id = mAdapter.getItemId(pos);
                OrderDao dao = new OrderDao();
                OrderEntity entity = dao.getEntityById(id);
                outArr.add(entity.number);
                if (supplier.isEmpty() && entity.supplier != null) {
                    supplier = entity.supplier.idAna;
                }
            }
            // The caller receives the order numbers under "arr" and the supplier key under
            // "supplier". finish then closes this screen.
            Intent intent = new Intent();
            intent.putStringArrayListExtra("arr", outArr);
            intent.putExtra("supplier", supplier);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return super.onActionItemClicked(mode, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class's
        // onCreate runs.
        setContentView(R.layout.orders_list_activity);
        super.onCreate(savedInstanceState);

        setTitle("Заказы");

        Intent intent = getIntent();
        mSupplier = intent.getStringExtra("supplier");
        String vopCode = intent.getStringExtra("vop");
        VopDao vopDao = new VopDao();
        // vopEntity stays null when the code is unknown or absent. Later uses guard for that, and
        // the DAO then gets a null vop.
        vopEntity = vopDao.getEntityByVop(vopCode);

        mCallingActivity = getCallingActivity();
        if (mCallingActivity != null) {
            if (vopEntity != null && vopEntity.preferences.singleChoiceOrder)
                getListView().setChoiceMode(4);
            else
                getListView().setChoiceMode(3);
        }
        OrderDao dao = new OrderDao();
        SimpleArrayList spinnerArray = dao.getSuppliersSimpleList();

        // The spinner is built only when the caller fixed no supplier and the DAO returned a list.
        // Otherwise its whole layout is hidden. TextUtils.isEmpty also counts a null mSupplier as
        // empty.
        if (spinnerArray != null && TextUtils.isEmpty(mSupplier)) {

            // The "---" entry at index 0 has a null key, so picking it sets mSupplier to null.
            spinnerArray.add(0, new SimpleEntity(null, "---"));
            mSpinnerSupplier = findViewById(R.id.spinnerSupplier);
            mSpinnerSupplier.setTitle(getString(R.string.supplier));
            SimpleListAdapter adapterSupplier = new SimpleListAdapter(this, android.R.layout.simple_list_item_1,
                    spinnerArray);
            mSpinnerSupplier.setAdapter(adapterSupplier);
            mSpinnerSupplier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // The position is read from the spinner itself rather than from the callback
                    // argument, and an invalid position is ignored.
                    int selectedPos = mSpinnerSupplier.getSelectedItemPos();
                    if (selectedPos == AdapterView.INVALID_POSITION)
                        return;
                    SimpleEntity item = (SimpleEntity) adapterSupplier.getItem(selectedPos);
                    if (item != null) {
                        mSupplier = item.key;
                        // A supplier change reloads without the current search filter.
                        fetchData(null, null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        } else {
            View spinnerSupplierLayout = findViewById(R.id.layout_supplier_spinner);
            if (spinnerSupplierLayout != null)
                spinnerSupplierLayout.setVisibility(View.GONE);
        }
        // The first load happens here. onResume does not reload, unlike the detail screen.
        fetchData(null, null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The OK button exists only when the screen was started for a result, because it is what
        // returns the selection.
        if (mCallingActivity != null)
            createOkButton(mode, menu);
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        getMenuInflater().inflate(R.menu.processed, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id here is the order's database id, because OrderListAdapter.getItemId returns
        // entity ids.
        OrderDao dao = new OrderDao();
        OrderEntity entity = dao.getEntityById(id);
        Intent intent = new Intent(this, OrderDetailListActivity.class);
        intent.putExtra("num", entity.number);
        startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_processed);
        // A fresh switch view is installed each time the menu is prepared, so the processed filter
        // starts unchecked again. setChecked(false) runs before the listener is attached, so this
        // reset triggers no reload.
        item.setActionView(R.layout.switch_layout);
        item.getActionView();
        FrameLayout fl = (FrameLayout) item.getActionView();
        mSwitchProcessed = fl.findViewById(R.id.switchForActionBar);
        mSwitchProcessed.setChecked(false);
        mSwitchProcessed.setText(getResources().getString(R.string.action_archive));
        mSwitchProcessed.setOnCheckedChangeListener((buttonView, isChecked) -> {
            fetchData(null, null);
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        String whereClause = null;
        List<String> args = null;
        if (query != null && !query.isEmpty()) {
            args = new ArrayList<>();
            // The query is upper-cased and wrapped in wildcards; for example, "abc" binds "%ABC%".
            // It is matched against the order number, a.naim and g.naim joined together, and
            // ifnull stops one NULL column from blanking the rest.
            args.add("%" + query.toUpperCase() + "%");
            whereClause = "ifnull(z.num,'') || ifnull(a.naim,'') || ifnull(g.naim,'') like ?";
        }
        fetchData(whereClause, args);
        return super.onQueryTextChange(query);
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();

        // As on the detail screen, the adapter is rebuilt from mData, and a null mData leaves the
        // list without an adapter.
        mAdapter = null;
        if (mData != null) {
            mAdapter = new OrderListAdapter(this, mData);
        }

        getListView().setAdapter(mAdapter);

        if (getListView().getAdapter() != null) {
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
