/*
 * Lists every VopEntity returned by VopDao and opens VopActivity to add or edit one. The list is
 * reloaded in onResume, so changes saved in VopActivity show on return, and it is reloaded again
 * after a confirmed delete. The contextual action mode offers edit and delete for the first
 * checked row, and onRefreshData builds a new adapter from mData on each reload.
 */
package by.evmetia.tsd.ui.vop;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.util.List;

public class VopListActivity extends ListActivity {

    private List<VopEntity> mData = null;
    private VopListAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_vop_title);

        getListView().setChoiceMode(4);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchData(null, null);
    }

    /**
     * Edit and delete are forced onto the action bar instead of the overflow menu.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareActionMode(mode, menu);
    }

    @Override
    protected void fetchData(String filterText, List<String> filterOut) {
        super.fetchData(filterText, filterOut);

        // The DAO call always loads the full list; filterText and filterOut are passed only to the
        // base class.
        mData = new VopDao().getEntities(null, null, null, null, "naim");
        onRefreshData();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.edit, menu);
        inflater.inflate(R.menu.delete, menu);
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the first checked position is acted on, even when several rows are checked.
        int position = (Integer) getListView().getCheckedPositions().get(0);
        final VopEntity entity = (VopEntity) getListView().getAdapter().getItem(position);
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            Intent activity = new Intent(this, VopActivity.class);
            activity.putExtra("id", entity.id);
            startActivity(activity);
        }
        if (id == R.id.action_delete) {
            // The delete runs only when the confirmation is accepted, and the list is then
            // reloaded so the removed row disappears.
            DialogExtentions.question(this, R.string.warning, R.string.confirm_delete, di -> {
                new VopDao().delete(entity.id);
                fetchData(null, null);
            });
        }
        return super.onActionItemClicked(mode, item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            startActivity(new Intent(this, VopActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();

        // A new adapter is built on each refresh; when mData is null the list gets no adapter and
        // shows nothing.
        mAdapter = null;
        if (mData != null) {
            mAdapter = new VopListAdapter(this, mData);
        }
        getListView().setAdapter(mAdapter);

        if (getListView().getAdapter() != null) {
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        }
    }
}
