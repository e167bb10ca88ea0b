/*
 * Shows the detail lines of one order, picked by the "num" intent extra, in the list of the shared
 * ListActivity base. Each resume and each search-text change reloads the rows through
 * OrderDetailDao with an optional filter. onRefreshData then wraps the result in a new adapter.
 * fetchData must run before onRefreshData, because the refresh only reads the list that fetchData
 * stored in mData.
 */
package by.evmetia.tsd.ui.orders;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.OrderDetailDao;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.ui.global.activities.ListActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailListActivity extends ListActivity {
    private OrderDetailListAdapter mAdapter;
    private List<OrderDetailEntity> mData = null;
    private String mNum;

    @Override
    protected void fetchData(String whereClause, List<String> args) {
        super.fetchData(whereClause, args);
        OrderDetailDao dao = new OrderDetailDao();
        // With no filter the args stay null instead of becoming an empty array. Otherwise the list
        // is copied into a String array that binds to the '?' placeholders in whereClause.
        mData = dao.getDetailsByNumberOrder(mNum, whereClause, args == null ? null : args.toArray(new String[0]));

        onRefreshData();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return super.onActionItemClicked(mode, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Заказ");
        // The extra may be missing, so mNum can be null. The subtitle is only set when a number is
        // present, but the null number is still passed on to the DAO.
        mNum = getIntent().getStringExtra("num");
        if (!TextUtils.isEmpty(mNum))
            setSubtitle("№" + mNum);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        String whereClause=null;
        List<String> args=null;
        if (query != null && !query.isEmpty()){
            // ifnull keeps one missing column from turning the whole SQLite concatenation into
            // NULL. For example, the query "milk" binds "%milk%", which matches the text anywhere
            // inside the goods name followed by the barcode. The query keeps its case here.
            whereClause="ifnull(g.naim,'') || ifnull(z.barcode,'') like ?";
            args=new ArrayList<>();
            args.add("%" + query + "%");
        }
        fetchData(whereClause, args);
        return super.onQueryTextChange(query);
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();

        // A new adapter is built on every refresh. When mData is null the list gets a null adapter
        // and shows no rows.
        mAdapter = null;
        if (mData != null) {
            mAdapter = new OrderDetailListAdapter(this, mData);
        }

        getListView().setAdapter(mAdapter);

        if (getListView().getAdapter() != null) {
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Every resume reloads the full unfiltered list, so the rows are fresh each time the
        // screen comes back.
        fetchData(null, null);
    }
}
