/*
 * Renders each VopEntity as a row showing its name and code, and reuses row views through a holder
 * stored in the view tag. getItemId returns the entity's id as the row id. The
 * alternate-row-colour setting is applied in the constructor, and each filled row is passed
 * through the base adapter's getView before being returned.
 */
package by.evmetia.tsd.ui.vop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class VopListAdapter extends ArrayAdapter<VopEntity> {
    private List<VopEntity> data = new ArrayList<>();
    private int mResource = R.layout.row_list_item;

    public VopListAdapter(Context context, List<VopEntity> data) {
        super(context, R.layout.row_list_item, data);

        this.setAlternateRowColor(Preferences.alternateRowColor);
    }

    @Override
    public long getItemId(int position) {
        VopEntity o = getItem(position);
        return o.id;
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        VopListAdapter.ViewHolder holder;
        View rowView = convertView;

        // A row is inflated and its views looked up only when no recycled view is offered;
        // otherwise the holder saved in its tag is reused.
        if (convertView == null) {
            holder = new VopListAdapter.ViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(mResource, null, true);

            holder.textNaim = rowView.findViewById(R.id.name);
            holder.textCode = rowView.findViewById(R.id.code);

            rowView.setTag(holder);
        } else {
            holder = (VopListAdapter.ViewHolder) convertView.getTag();
        }

        VopEntity entity = getItem(position);
        holder.textNaim.setText(entity.name);
        holder.textCode.setText(entity.idVop);

        // The filled row goes through the base class's getView instead of being returned directly.
        return super.getView(position, rowView, parent);
    }

    private class ViewHolder {
        TextView textNaim;
        TextView textCode;
    }
}
