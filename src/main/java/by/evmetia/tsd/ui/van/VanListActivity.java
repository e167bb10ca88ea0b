/*
 * Lists van records and lets the user open, add, edit or delete them. onResume calls fetchData,
 * which reloads mData from VanDao and then calls onRefreshData to bind a new VanListAdapter to the
 * list. Adding and editing go to VanActivity, and because the list reloads on every resume,
 * changes show on return. Tapping a row opens AnaListActivity for that van, while the contextual
 * action mode acts on the first checked row.
 */
package by.evmetia.tsd.ui.van;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.ui.ana.AnaListActivity;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.util.List;

public class VanListActivity extends ListActivity {

    private VanListAdapter mAdapter;
    private List<VanEntity> mData;

    private void fetchData() {

        VanDao dao = new VanDao();
        mData = dao.getVanList("naim");
        onRefreshData();
    }

    /**
     * Обработчик нажатия на пункт в контекстном меню
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

        // Only the first checked position is used, so with several rows selected, edit and delete
        // affect just one of them.
        int position = (Integer) getListView().getCheckedPositions().get(0);
        VanEntity item = (VanEntity) mAdapter.getItem(position);

        int id = menuItem.getItemId();
        if (id == R.id.action_edit) {
            Intent intent = new Intent(this, VanActivity.class);
            // VanActivity reads this "id" extra to load the record for editing.
            intent.putExtra("id", item.id);
            startActivity(intent);
        }
        else if (id == R.id.action_delete) {
            // Deletion runs only in the confirm callback, which also reloads the list so the
            // removed row disappears.
            DialogExtentions.question(this, R.string.warning, R.string.confirm_delete, dialog -> {
                VanDao dao = new VanDao();
                dao.delete(item.id);
                fetchData();
            });
        }

        return super.onActionItemClicked(mode, menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_van_title);
        getListView().setChoiceMode(4);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.edit, menu);
        mode.getMenuInflater().inflate(R.menu.delete, menu);
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Intent intent = new Intent(this, AnaListActivity.class);
        // This id comes from VanListAdapter.getItemId, so it is the entity id rather than the row
        // position.
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_add) {
            startActivity(new Intent(this, VanActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Both actions inflated in onCreateActionMode are forced into the action bar instead of an
        // overflow menu.
        MenuItem edit = menu.findItem(R.id.action_edit);
        edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem delete = menu.findItem(R.id.action_delete);
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareActionMode(mode, menu);
    }

    @Override
    public void onRefreshData() {

        super.onRefreshData();

        // With no data the adapter is set to null, which empties the list; notifyDataSetChanged is
        // called only when an adapter is present.
        mAdapter = null;
        if (mData != null) {
            mAdapter = new VanListAdapter(this, mData);
        }
        getListView().setAdapter(mAdapter);
        if (getListView().getAdapter() != null)
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        fetchData();
    }
}
