/*
 * Shows SimpleEntity items in single-TextView rows and renders each item's text as HTML, with or
 * without its key. The platform ArrayAdapter inflates the rows, and getView then sets their color
 * and text. getPosition searches the same list by key.
 */
package by.evmetia.tsd.ui.global.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.global.SimpleArrayList;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class SimpleListAdapter extends android.widget.ArrayAdapter<SimpleEntity> {
    protected Context context;
    protected int textViewResourceId;
    private ArrayList<SimpleEntity> entities;
    /**
     * getView reads this flag to choose toStringWithID over toString. The setter does not refresh
     * the list, so the change shows only on rows drawn after it.
     */
    private boolean keyVisibility = false;

    public SimpleListAdapter(@NonNull Context context, int textViewResourceId, @NonNull SimpleArrayList entities) {
        super(context, textViewResourceId, entities);
        this.textViewResourceId = textViewResourceId;
        this.entities = entities;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    public Integer getPosition(@Nullable String key) {
        if (entities != null && key != null)
            for (int i = 0; i < getCount(); i++) {
                SimpleEntity entity = getItem(i);
                if (entity != null && entity.key != null && entity.key.equals(key))
                    return i;
            }

        return null;
    }

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        // The cast holds because this constructor form requires the resource's root view to be a
        // TextView, and super.getView enforces that.
        TextView tv = (TextView) rowView;

        SimpleEntity simpleEntity = getItem(position);
        if (simpleEntity != null) {
            // A null textColor leaves the row with whatever color it already has.
            if (simpleEntity.textColor != null)
                tv.setTextColor(simpleEntity.textColor);

            String str = keyVisibility ? simpleEntity.toStringWithID() : simpleEntity.toString();
            // Legacy mode renders tags in the entity text, such as <b>, instead of showing them
            // literally.
            Spanned html = HtmlCompat.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
            tv.setText(html);
        }

        return rowView;
    }

    public void setKeyVisibility(boolean keyVisibility) {
        this.keyVisibility = keyVisibility;
    }
}
