/*
 * Lists the AnaEntity rows of the VanEntity named by the "id" extra. fetchData queries AnaDao with
 * an optional filter, sorted by naim, and onRefreshData rebuilds the adapter from the result;
 * onResume and the search box both trigger it. The add action opens AnaActivity with the van code,
 * and the contextual edit and delete actions act on the first checked row.
 */
package by.evmetia.tsd.ui.ana;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.util.ArrayList;
import java.util.List;

public class AnaListActivity extends ListActivity {
    private AnaListAdapter mAdapter = null;
    private List<AnaEntity> mData = null;
    private VanEntity mCurrentVan = null;

    @Override
    protected void fetchData(String where, List<String> params) {
        super.fetchData(where, params);

        // An empty filter becomes "1=1", which every row satisfies, so the DAO always receives a
        // where clause.
        if(TextUtils.isEmpty(where)) where = "1=1";

        List<String> paramsList = new ArrayList<>();
        // The params are copied so that a null list still becomes an empty array for the query.
        if(params != null) paramsList.addAll(params);

        // Rows are limited to the current van and ordered by naim, so mCurrentVan must already be
        // set by onCreate.
        this.mData = new AnaDao().getEntitiesList(this.mCurrentVan.idVan, where, paramsList.toArray(new String[0]), null, null, "naim");

        this.onRefreshData();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        // First checked item in the list.

        int position = getListView().getCheckedPositions().get(0);
        // The item comes from the first checked position only, so edit and delete each affect a
        // single row.
        AnaEntity item = (AnaEntity) mAdapter.getItem(position);

        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_edit) {
            Intent intent = new Intent(AnaListActivity.this, AnaActivity.class);
            intent.putExtra("id", item.id);
            startActivity(intent);
        } else if (itemId == R.id.action_delete) {
            // Deletion waits for confirmation, then reloads the unfiltered list, dropping any
            // active search filter from the results.
            DialogExtentions.question(AnaListActivity.this, R.string.warning, R.string.confirm_delete, dialogInterface -> {
                new AnaDao().delete(item.id);
                this.fetchData(null, null);
            });
        }

        return super.onActionItemClicked(mode, menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getListView().setChoiceMode(4);

        // A missing extra gives -1; the van found for the id supplies the title and the idVan
        // filter that fetchData uses.
        long id = getIntent().getLongExtra("id", -1);
        mCurrentVan = new VanDao().getVanById(id);

        setTitle(mCurrentVan.name);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.edit, menu);
        inflater.inflate(R.menu.delete, menu);

        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        getMenuInflater().inflate(R.menu.search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_add)
        {
            Intent intent = new Intent(AnaListActivity.this, AnaActivity.class);
            // The van code is passed as "van", which AnaActivity uses to prefill the code of the
            // new row.
            intent.putExtra("van", mCurrentVan.idVan);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        MenuItem menuItem;

        menuItem = menu.findItem(R.id.action_edit);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem = menu.findItem(R.id.action_delete);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        String where = null;
        List<String> params = null;

        // Prefix search: typing "Ab" queries naim like "Ab%", and empty or null text removes the
        // filter.
        if(newText != null && !newText.isEmpty())
        {
            where = "naim like ?";
            params = new ArrayList<>();
            params.add(newText + "%");
        }

        fetchData(where, params);

        return super.onQueryTextChange(newText);
    }

    @Override
    public void onRefreshData()
    {
        super.onRefreshData();

        // A new adapter is built on every refresh; with no data the list gets a null adapter and
        // the notify below is skipped.
        this.mAdapter = null;
        if(this.mData != null) this.mAdapter = new AnaListAdapter(this, this.mData);

        getListView().setAdapter(this.mAdapter);

        if(getListView().getAdapter() != null)
        {
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here shows the changes made in AnaActivity once it closes.
        this.fetchData(null, null);
    }
}
