/*
 * Binds each VanEntity to a row showing its name and code. Recycled rows are reused through a
 * ViewHolder kept in the view's tag. The entity's id is reported as the row id, so list clicks
 * carry the database id rather than the position.
 */
package by.evmetia.tsd.ui.van;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class VanListAdapter extends ArrayAdapter<VanEntity> {
    private List<VanEntity> data  = new ArrayList<>();
    private int mResource = R.layout.row_list_item;

    public VanListAdapter(Context context, List<VanEntity> data) {
        super(context, R.layout.row_list_item, data);
    }

    @Override
    public long getItemId(int position) {
        VanEntity item = (VanEntity) getItem(position);
        return item.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated and its text views are looked up once; recycled rows get them back
        // from the tag and skip findViewById.
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResource, null, true);

            holder.textNaim = (TextView) convertView.findViewById(R.id.name);
            holder.textCode = (TextView) convertView.findViewById(R.id.code);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VanEntity item = (VanEntity) getItem(position);

        // Both texts are rewritten on every call, so a recycled row never shows text left from its
        // previous position.
        holder.textNaim.setText(item.name);
        holder.textCode.setText(item.idVan);

        return super.getView(position, convertView, parent);
    }

    private class ViewHolder {
        TextView textNaim;
        TextView textCode;
    }
}
