/*
 * Array adapter for SimpleEntity rows that can be narrowed by a case-insensitive substring filter.
 * getCount and getItem read the filtered list, which starts as the full list; the filter built by
 * getFilter replaces it and tells the views to refresh. getView shows each entity's text as HTML,
 * in bold where the key is null and in the entity's own color otherwise.
 */
package by.brivenor.searchablespinner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import by.evmetia.tsd.data.database.entity.SimpleEntity;

import java.util.ArrayList;
import java.util.List;

public class SearchableAdapter extends ArrayAdapter<SimpleEntity>
        implements Filterable
{
    /**
     * Full list given to the constructor; the filter reads it but never changes it.
     */
    private ArrayList<SimpleEntity> items;
    /**
     * Rows currently shown; it starts as the same list object as items and is replaced by each
     * filter result.
     */
    private ArrayList<SimpleEntity> filteredItems;
    private int textViewResourceId;
    private Context context;
    private boolean extendedText;

    SearchableAdapter(final Context context, final int textViewResourceId, final ArrayList<SimpleEntity> items, final boolean extendPreTitle)
    {
        super(context, textViewResourceId, items);
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        this.filteredItems = items;
        this.context = context;
        this.extendedText = extendPreTitle;
    }

    private List<SimpleEntity> getAllItems()
    {
        return this.items;
    }

    @Override
    public SimpleEntity getItem(final int position)
    {
        // Positions refer to the filtered list, so the same position can name a different entity
        // after filtering.
        return filteredItems.get(position);
    }

    @Override
    public int getCount()
    {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results)
            {
                // Android's Filter calls this on the UI thread after performFiltering ran on a
                // worker thread, so the swap and the refresh happen where views may be touched.
                filteredItems = (ArrayList) results.values;
                SearchableAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(final CharSequence constraint)
            {
                final FilterResults results = new FilterResults();
                final List<SimpleEntity> resultsList = new ArrayList<>();
                final List<SimpleEntity> allItems = getAllItems();

                int resultsSize = 0;

                // A null or empty query gives back the full list object itself rather than a copy.
                if (constraint == null || constraint.length() == 0)
                {
                    results.values = allItems;
                    resultsSize = allItems.size();
                }
                else
                {
                    for (final SimpleEntity item : allItems)
                    {
                        // Matches on toString, lowercased on both sides: the query "ab" keeps an
                        // item whose text is "Cable".
                        if (item.toString().toLowerCase().contains(constraint.toString().toLowerCase()))
                        {
                            resultsList.add(item);
                        }
                    }

                    results.values = resultsList;
                    resultsSize = resultsList.size();
                }

                results.count = resultsSize;
                return results;
            }
        };
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        final View view;
        if (convertView != null)
        {
            view = convertView;
        }
        else
        {
            final LayoutInflater layoutInflator = LayoutInflater.from(context);
            view = layoutInflator.inflate(textViewResourceId, parent, false);
        }
        final TextView mTextView = (TextView) view;
        final SimpleEntity simpleEntity = getItem(position);

        String cText;
        if (extendedText) cText = simpleEntity.toStringWithID();
        else cText = simpleEntity.toString();

        // The text is parsed as HTML, so any markup in the entity's own text is rendered as well.
        if (simpleEntity.key == null) cText = "<b>" + cText + "</b>";

        mTextView.setText(HtmlCompat.fromHtml(cText, 0));

        int nColor = Color.BLACK;

        // Rows with a null key or no textColor fall back to black, which also resets the color
        // left on a recycled view.
        if (simpleEntity.key != null &&
                simpleEntity.textColor != null)
            nColor = simpleEntity.textColor;

        mTextView.setTextColor(nColor);

        return view;
    }
}
