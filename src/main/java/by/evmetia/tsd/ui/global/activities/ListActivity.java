package by.evmetia.tsd.ui.global.activities;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.ListView;

import java.util.List;

/**
 * A screen with a list (R.id.listView): the search of R.menu.search, row clicks, and the rows'
 * action mode. It sets R.layout.activity_list unless the subclass has set a layout with a list.
 */
public class ListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener, SearchView.OnQueryTextListener {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (findViewById(R.id.listView) == null) {
            setContentView(R.layout.activity_list);
            findViewById(R.id.fab).setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.label1_1).setVisibility(View.GONE);
        }
        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);
        listView.setMultiChoiceModeListener(this);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Loads the list's data; subclasses read their rows here, then call onRefreshData.
     */
    protected void fetchData(String where, List<String> params) {
    }

    /**
     * Shows the loaded data; subclasses set their adapter here.
     */
    public void onRefreshData() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null && searchItem.getActionView() instanceof SearchView)
            ((SearchView) searchItem.getActionView()).setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Adds the OK button (R.id.action_ok) to the action mode's menu.
     */
    public void createOkButton(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.ok, menu);
        menu.findItem(R.id.action_ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * The subclass has done the item's action; the action mode ends.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }
}
