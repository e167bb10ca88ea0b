/*
 * Dialog fragment that shows a list of items with an optional search box and reports the tapped
 * item through a SearchableItem callback. The items travel in the fragment arguments, while the
 * callback, title, button text and flags live in fields set by the setters before the dialog is
 * created. onCreateDialog builds the view, and setData wires the search box to the adapter's
 * filter and the row clicks to the callback. Typing refilters the adapter; tapping a row notifies
 * the callback and dismisses the dialog.
 */
package by.brivenor.searchablespinner;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import by.evmetia.tsd.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchableListDialog extends DialogFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
    private ListView mListViewItems;
    private SearchView mSearchView;
    private SearchableAdapter mListAdapter;
    private SearchableItem mSearchableItem;
    private DialogInterface.OnClickListener mOnClickListener;
    /**
     * Both flags are read only in setData, so changing them after the dialog is built has effect
     * only the next time it is created.
     */
    private boolean mSearchable = false;
    private boolean mExtendedText = false;
    private String mStrPositiveButtonText, mStrTitle;

    public static SearchableListDialog newInstance(final List items)
    {
        final SearchableListDialog multiSelectExpandableFragment = new SearchableListDialog();
        final Bundle args = new Bundle();

        // The cast throws ClassCastException for a list that is not Serializable.
        args.putSerializable("items", (Serializable) items);

        multiSelectExpandableFragment.setArguments(args);

        return multiSelectExpandableFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Keeps the soft keyboard hidden when the dialog appears, so it opens only once the user
        // taps the search box.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int mystyle = R.style.SearchableListDialog;
        final Context context = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(context);

        if (savedInstanceState != null)
        {
            // The click listener is not kept in the saved state, because it may hold a context, so
            // a recreated dialog has no listener until the setter is called again.
            mSearchableItem = (SearchableItem) savedInstanceState.getSerializable("item");
        }

        final View view = inflater.inflate(R.layout.searchable_list_dialog, null);
        setData(view);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), mystyle);
        alertDialogBuilder.setView(view);
        String cText = mStrPositiveButtonText;
        // A default label is used when no button text was set; the positive button dismisses the
        // dialog even when mOnClickListener is null.
        if (cText == null) cText = "ЗАКРЫТЬ";
        alertDialogBuilder.setPositiveButton(cText, mOnClickListener);

        cText = mStrTitle;
        if (cText == null) cText = "Select Item";
        alertDialogBuilder.setTitle(cText);

        final Dialog d = alertDialogBuilder.create();

        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return d;
    }

    private void setData(final View view)
    {
        final Context context = getActivity();
        final SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        this.mSearchView = view.findViewById(R.id.search);
        // Uses the hosting activity's searchable configuration for the search box.
        this.mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        this.mSearchView.setIconifiedByDefault(false);
        this.mSearchView.setOnQueryTextListener(this);
        this.mSearchView.setOnCloseListener(this);
        // Clearing focus and hiding the input method keep the keyboard closed until the search box
        // is tapped.
        this.mSearchView.clearFocus();

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.mSearchView.getWindowToken(), 0);

        // A non-searchable dialog hides the search box, so the list can't be filtered.
        if (!mSearchable) this.mSearchView.setVisibility(View.GONE);

        final Bundle bundle = getArguments();
        // Reads the list stored by newInstance and builds a fresh adapter over it each time the
        // dialog is created.
        final List items = (ArrayList) bundle.getSerializable("items");

        this.mListViewItems = view.findViewById(R.id.listItems);
        this.mListAdapter = new SearchableAdapter(context, android.R.layout.simple_list_item_1, (ArrayList) items, mExtendedText);
        this.mListViewItems.setAdapter(this.mListAdapter);
        this.mListViewItems.setTextFilterEnabled(true);
        this.mListViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // position counts within the filtered rows, so the item is taken from the
                // adapter's current rows; with no callback set, a tap only dismisses the dialog.
                if (mSearchableItem != null)
                    mSearchableItem.onSearchableItemClicked(mListAdapter.getItem(position), position);
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onQueryTextChange(final String newText)
    {
        // An empty query filters with null, which the adapter treats as showing every item.
        if (TextUtils.isEmpty(newText)) mListAdapter.getFilter().filter(null);
        else mListAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query)
    {
        // Submitting only drops focus to close the keyboard, because filtering already happened as
        // the text changed; returning true stops the default search action.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onClose()
    {
        // Returning false lets the search view apply its default close handling.
        return false;
    }

    public void setOnSearchableItemClickListener(final SearchableItem searchableItem)
    {
        this.mSearchableItem = searchableItem;
    }

    public void setPositiveButton(final String strPositiveButtonText)
    {
        this.mStrPositiveButtonText = strPositiveButtonText;
    }

    public void setSerchable(final boolean searchable)
    {
        this.mSearchable = searchable;
    }

    public void setExtendedText(final boolean extendedText)
    {
        this.mExtendedText = extendedText;
    }

    public void setTitle(final String strTitle)
    {
        this.mStrTitle = strTitle;
    }

    /**
     * Extends Serializable so that onCreateDialog can read a callback back from saved state under
     * the key item.
     */
    public interface SearchableItem<T> extends Serializable
    {
        void onSearchableItemClicked(final T item, final int position);
    }
}
