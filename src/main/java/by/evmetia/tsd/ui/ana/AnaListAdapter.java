/*
 * Binds AnaEntity rows to row_list_item views, showing name and code. A ViewHolder is kept in each
 * view's tag so recycled views skip the findViewById lookups. The filled view is then passed to
 * the base adapter's getView.
 */
package by.evmetia.tsd.ui.ana;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class AnaListAdapter extends ArrayAdapter<AnaEntity> {
    private int mResource = R.layout.row_list_item;
    private List<AnaEntity> data = new ArrayList<>();

    private class ViewHolder {
        TextView textNaim;
        TextView textCode;
    }

    public AnaListAdapter(Context context, List<AnaEntity> objects) {
        super(context, R.layout.row_list_item, objects);
    }

    @Override
    public long getItemId(int position) {
        // Returns the entity's database id rather than the row position.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;
        if (v == null)
        {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, attachToRoot has no effect and the inflated row itself is
            // returned.
            v = vi.inflate(mResource, null, true);

            holder.textNaim = (TextView) v.findViewById(R.id.name);
            holder.textCode = (TextView) v.findViewById(R.id.code);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        AnaEntity row = getItem(position);

        holder.textNaim.setText(row.name);
        holder.textCode.setText(row.idAna);

        // Binding happens first; the base class then receives the filled view, and its return
        // value is what the list displays.
        return super.getView(position, v, parent);
    }
}
