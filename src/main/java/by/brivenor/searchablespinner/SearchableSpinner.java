/*
 * Spinner that opens a SearchableListDialog on tap instead of its own dropdown, and can show a
 * hint row until a real selection is made. While a hint is set and mIsDirty is false, the hint
 * adapter is displayed and the selection getters report nothing; the first setSelection swaps in
 * the caller's adapter. Each tap copies the caller's adapter items into mItems before showing the
 * dialog, and the chosen item comes back through onSearchableItemClicked, which selects its
 * position. Dialog settings are forwarded to the one dialog instance created in init.
 */
package by.brivenor.searchablespinner;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import by.evmetia.tsd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchableSpinner extends AppCompatSpinner
        implements View.OnTouchListener, SearchableListDialog.SearchableItem
{
    private Context mContext;
    private List mItems;
    private ArrayAdapter mArrayAdapter;
    private SearchableListDialog mSearchableListDialog;
    private String mHintText;
    private String mPositiveButtonText;
    private String mTitle;
    private boolean mSearchable;
    private ArrayAdapter mArrayAdapterHint;
    /**
     * False until the first setSelection; while false and a hint is set, the hint adapter is shown
     * and no selection is reported.
     */
    private boolean mIsDirty;
    /**
     * Set by init just before it installs the hint adapter, so setAdapter passes that adapter
     * through without storing it as the caller's adapter.
     */
    private boolean mIsFromInit;
    private HashMap<String, Object> _mapProperty = new HashMap<String, Object>();
    String selectedItem;

    @Override
    public void setAdapter(SpinnerAdapter spinnerAdapter)
    {
        // A null adapter drops the caller's adapter and returns to the not-yet-selected state.
        if (spinnerAdapter == null)
        {
            mIsDirty = false;
            mArrayAdapter = null;
            super.setAdapter(null);
            return;
        }

        SpinnerAdapter adapter = spinnerAdapter;
        if (!mIsFromInit)
        {
            // The caller's adapter is kept even while the hint adapter is shown in its place, so
            // setSelection and onTouch can use it later.
            mArrayAdapter = (ArrayAdapter) adapter;
            if (!TextUtils.isEmpty(mHintText) && !mIsDirty)
            {
                adapter = mArrayAdapterHint;
            }
        }
        else
        {
            mIsFromInit = false;
        }
        super.setAdapter(adapter);
    }

    public Object setProperty(String key, Object value)
    {
        // Returns the previous value for the key, or null if there was none, as HashMap.put does.
        return this._mapProperty.put(key, value);
    }

    public Object getProperty(String key, Object def)
    {
        Object res = def;
        // containsKey is checked so a key stored with a null value returns null rather than def.
        if (this._mapProperty.containsKey(key))
        {
            res = this._mapProperty.get(key);
        }
        return res;
    }

    public SearchableSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchableSpinner);
        final int N = a.getIndexCount();

        // Reads hint, button text, title and searchable flag from XML attributes before init,
        // since init hands them to the dialog.
        for (int i = 0; i < N; i++)
        {
            int attr = a.getIndex(i);

            if (attr == R.styleable.SearchableSpinner_hintText)
            {
                mHintText = a.getString(attr);
            }

            if (attr == R.styleable.SearchableSpinner_positiveButtonText)
            {
                mPositiveButtonText = a.getString(attr);
            }
            if (attr == R.styleable.SearchableSpinner_title)
            {
                mTitle = a.getString(attr);
            }

            if (attr == R.styleable.SearchableSpinner_searchable)
            {
                mSearchable = a.getBoolean(attr, false);
            }
        }

        a.recycle();
        init();
    }

    /**
     * Walks the ContextWrapper chain to find the hosting activity, whose fragment manager shows
     * the dialog.
     */
    private AppCompatActivity scanForActivity(Context cont)
    {
        if (cont == null)
            return null;
        else if (cont instanceof AppCompatActivity)
            return (AppCompatActivity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    @Override
    public Object getSelectedItem()
    {
        if (!TextUtils.isEmpty(mHintText) && !mIsDirty)
            return null;

        return super.getSelectedItem();
    }

    public int getSelectedItemPos()
    {
        // -1 means nothing has been chosen yet while the hint is showing.
        if (!TextUtils.isEmpty(mHintText) && !mIsDirty) return -1;
        return super.getSelectedItemPosition();
    }

    public void init()
    {
        mItems = new ArrayList();
        // The dialog's arguments are built from mItems, which onTouch refills before each show.
        mSearchableListDialog = SearchableListDialog.newInstance(mItems);

        mSearchableListDialog.setPositiveButton(mPositiveButtonText);
        mSearchableListDialog.setOnSearchableItemClickListener(this);
        mSearchableListDialog.setSerchable(this.mSearchable);
        mSearchableListDialog.setTitle(this.mTitle);
        this.setOnTouchListener(this);
        mArrayAdapter = (ArrayAdapter) getAdapter();
        // The hint text is captured here. A later setHintText rebuilds this adapter.
        mArrayAdapterHint = new ArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, new String[]{mHintText});

        if (!TextUtils.isEmpty(mHintText))
        {
            mIsFromInit = true;
            setAdapter(mArrayAdapterHint);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event)
    {
        // Taps are ignored while the dialog is attached, so it can't be shown twice.
        if (mSearchableListDialog.isAdded()) return true;

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (mArrayAdapter != null)
            {
                // mItems is refilled from the caller's adapter on every tap, so indexOf in
                // onSearchableItemClicked matches adapter positions; without an adapter no dialog
                // opens.
                mItems.clear();
                for (int i = 0; i < mArrayAdapter.getCount(); i++)
                {
                    mItems.add(mArrayAdapter.getItem(i));
                }
                mSearchableListDialog.show(scanForActivity(mContext).getSupportFragmentManager(), "TAG");
            }
        }

        // Returning true consumes every touch, so the spinner's own dropdown never opens.
        return true;
    }

    @Override
    public void setSelection(final int position)
    {
        // The first selection swaps the hint adapter out for the caller's adapter before
        // selecting.
        if (!mIsDirty)
        {
            mIsDirty = true;
            setAdapter(mArrayAdapter);
        }

        super.setSelection(position);
    }

    @Override
    public void onSearchableItemClicked(final Object item, final int position)
    {
        // position is relative to the filtered dialog list, so look the item up in the full list
        setSelection(mItems.indexOf(item));
        // Reads the text after setSelection, so it comes from the caller's adapter that is now
        // installed.
        selectedItem = this.getItemAtPosition(mItems.indexOf(item)).toString();
    }

    /**
     * These forwarders only change the dialog's fields; they take effect the next time the dialog
     * is created.
     */
    public void setPositiveButtonText(final String text)
    {
        mSearchableListDialog.setPositiveButton(text);
    }

    public void setSearchable(boolean searchable)
    {
        mSearchableListDialog.setSerchable(searchable);
    }

    public void setExtendedText(boolean extendedText)
    {
        mSearchableListDialog.setExtendedText(extendedText);
    }

    public void setTitle(String title)
    {
        mSearchableListDialog.setTitle(title);
    }

    public void setHintText(final String hintText)
    {
        // This changes the hint checks and rebuilds the hint adapter with the new text.
        this.mHintText = hintText;
        mArrayAdapterHint = new ArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, new String[]{hintText});
    }
}
