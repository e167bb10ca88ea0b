/*
 * Binds one BatchEntity per row of the read-only batch list, reusing inflated rows through a
 * ViewHolder stored in the row tag. Each row shows the batch date as day-month-year, its number
 * and the price formatted as currency. The supplier name appears when a supplier is set, and the
 * extra text is rendered as HTML when it is non-empty. Row ids come from the entity id.
 */
package by.evmetia.tsd.ui.batch;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class BatchListAdapter extends ArrayAdapter<BatchEntity> {
    private List<BatchEntity> data = new ArrayList<>();
    /**
     * Row layout inflated in getView; the same layout is also given to the superclass constructor.
     */
    private int mResource = R.layout.row_batch_item;

    public BatchListAdapter(Context context, List<BatchEntity> data) {
        super(context, R.layout.row_batch_item, data);
    }

    @Override
    public long getItemId(int position) {
        BatchEntity entity = getItem(position);
        return entity.id;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // Only a new row inflates the layout and looks up its views; recycled rows take the holder
        // back from their tag, so the tag must be set before the row is returned.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this.mResource, null, true);
            holder.date = convertView.findViewById(R.id.date);
            holder.number = convertView.findViewById(R.id.number);
            holder.supplierName = convertView.findViewById(R.id.supplierName);
            holder.price = convertView.findViewById(R.id.price);
            holder.extraField = convertView.findViewById(R.id.extraField);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BatchEntity entity = getItem(position);

        holder.date.setText(DateExtentions.toString(entity.date, DateExtentions.FORMAT_DD_MM_YYYY));
        holder.number.setText(entity.number);
        holder.price.setText(NumberExtentionsKt.formatCurrency(entity.price));

        // Visibility is set on every bind, not only when shown, because a recycled row may still
        // carry the visible state of an entity that had a supplier.
        holder.supplierName.setVisibility(entity.supplier == null ? View.GONE : View.VISIBLE);
        if (entity.supplier != null) holder.supplierName.setText(entity.supplier.name);
        // extra must be non-null, since isEmpty is called on it directly; an empty string hides
        // the field.
        holder.extraField.setVisibility(entity.extra.isEmpty() ? View.GONE : View.VISIBLE);
        holder.extraField.setText(HtmlCompat.fromHtml(entity.extra, HtmlCompat.FROM_HTML_MODE_LEGACY));

        return super.getView(position, convertView, parent);
    }

    private class ViewHolder {
        TextView date;
        TextView number;
        TextView supplierName;
        TextView price;
        TextView extraField;
    }
}
