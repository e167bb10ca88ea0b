/*
 * Shows ButtonMenuItem entries as tappable text buttons. An enabled entry gets its background
 * colour and a click handler that passes the entry's tag to the single listener registered with
 * setOnClickListener. A disabled entry is made invisible but keeps its place in the layout.
 * isEnabled reads the same entries, so the list also treats disabled positions as not selectable.
 */
package by.evmetia.tsd.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import by.evmetia.tsd.R;

import java.util.ArrayList;

public class ButtonMenuAdapter extends ArrayAdapter<ButtonMenuItem> {

    private OnClickListener clickListener;
    protected int textViewResourceId = R.layout.menu_item;
    protected Context context;
    private ArrayList<ButtonMenuItem> objects;

    public ButtonMenuAdapter(Context context, ArrayList<ButtonMenuItem> objects) {
        super(context, R.layout.menu_item, objects);

        this.objects = objects;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ButtonMenuItem menuItem = getItem(position);
        ViewHolder holder;
        View row;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(textViewResourceId, null, true);

            holder.item = row.findViewById(R.id.item);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }

        // The tag is stored on the view and read back when clicked, so a recycled row reports the
        // tag of the item it currently shows.
        holder.item.setTag(menuItem.tag());
        if (menuItem.isEnabled()) {
            holder.item.setVisibility(View.VISIBLE);

            // A null background gives transparent; otherwise the string goes through
            // Color.parseColor, which throws for an unparsable colour.
            int color = Color.TRANSPARENT;
            if (menuItem.background() != null) {
                color = Color.parseColor(menuItem.background());
            }

            // The colour is written into the existing background drawable; the code handles shape,
            // gradient and plain colour drawables, and any other background type keeps its colour.
            Drawable drawable = holder.item.getBackground();
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(color);
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(color);
            } else if (drawable instanceof ColorDrawable) {
                ((ColorDrawable) drawable).setColor(color);
            }

            // The listener is read at click time, so it can be registered after rows are built,
            // and clicks do nothing while it is null.
            holder.item.setOnClickListener(v -> {
                if (clickListener == null)
                    return;

                String tag = (String) v.getTag();

                clickListener.onClick(tag);
            });
        } else
            holder.item.setVisibility(View.INVISIBLE);

        holder.item.setText(menuItem.caption());

        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // Reads the list passed to the constructor, not a copy.
        return objects.get(position).isEnabled();
    }

    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnClickListener {
        void onClick(String id);
    }

    private class ViewHolder {
        TextView item;
    }
}
