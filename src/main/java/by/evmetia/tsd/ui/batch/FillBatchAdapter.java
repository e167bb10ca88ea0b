/*
 * Binds batch rows with an editable quantity field and feeds every edit back into the same list
 * the activity holds. Each new row gets a decimal input filter and a text watcher. The watcher
 * finds its entity through the position stored in the field's tag, stores the parsed value there
 * and notifies the OnChangeQuantityListener, so the activity's totals follow every keystroke.
 * Recycled rows reuse their holder and watcher, with the tag updated on each bind.
 */
package by.evmetia.tsd.ui.batch;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;
import by.evmetia.tsd.ui.global.inputfilters.DoubleInputFilter;

import java.util.List;

public class FillBatchAdapter extends ArrayAdapter<BatchEntity> {

    /**
     * The caller's list itself, so the quantities written here are the ones the activity sums and
     * returns.
     */
    private List<BatchEntity> mData = null;
    private int mResource = R.layout.row_document_item_batch;
    private OnChangeQuantityListener mListener;

    public FillBatchAdapter(Context context, List<BatchEntity> data, OnChangeQuantityListener onChangeQuantityListener) {
        super(context, R.layout.row_document_item_batch, data);
        this.mData = data;
        this.mListener = onChangeQuantityListener;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this.mResource, null, true);
            holder.date = convertView.findViewById(R.id.date);
            holder.number = convertView.findViewById(R.id.number);
            holder.supplierName = convertView.findViewById(R.id.supplierName);
            holder.price = convertView.findViewById(R.id.price);
            holder.extraField = convertView.findViewById(R.id.extraField);

            holder.quantity = convertView.findViewById(R.id.quantity);
            holder.quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            DoubleInputFilter doubleFilter = new DoubleInputFilter(0, 999999.999, 3);
            InputFilter[] filters = new InputFilter[]{ doubleFilter };
            holder.quantity.setFilters(filters);
            holder.quantity.setEms(10);
            holder.quantity.setTag(position);
            // The watcher is attached only after this initial text, so this setText changes no
            // entity.
            holder.quantity.setText("0");

            // Effectively final copy so the anonymous watcher can reach this row's field.
            ViewHolder rowHolder = holder;
            holder.quantity.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty or unparseable text, such as a lone decimal point, counts as zero
                    // rather than keeping the previous value.
                    double quantity = 0;
                    try {
                        quantity = Double.valueOf(s.toString());
                    } catch (Exception ignored) {
                    }

                    // The position is read from the tag at the moment of the change, not fixed
                    // when the row was created, so a recycled row updates the entity it currently
                    // shows.
                    int holderPosition = Integer.valueOf(rowHolder.quantity.getTag().toString());
                    mData.get(holderPosition).quantity = quantity;

                    mListener.onChangeQuantity();
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BatchEntity entity = getItem(position);

        holder.date.setText(DateExtentions.toString(entity.date, DateExtentions.FORMAT_DD_MM_YYYY));
        holder.number.setText(entity.number);
        // A recycled row must write its edits to the entity it now shows
        holder.quantity.setTag(position);
        // setText fires the watcher immediately, so it must follow the setTag above; every bind
        // therefore writes the reparsed text back into the entity and recalculates the activity's
        // totals.
        holder.quantity.setText(NumberExtentionsKt.formatQuantity(entity.quantity));
        holder.price.setText(NumberExtentionsKt.formatCurrency(entity.price));

        holder.supplierName.setVisibility(entity.supplier == null ? View.GONE : View.VISIBLE);
        if (entity.supplier != null) holder.supplierName.setText(entity.supplier.name);
        holder.extraField.setVisibility(entity.extra.isEmpty() ? View.GONE : View.VISIBLE);
        holder.extraField.setText(HtmlCompat.fromHtml(entity.extra, HtmlCompat.FROM_HTML_MODE_LEGACY));

        return super.getView(position, convertView, parent);
    }

    /**
     * Implemented by the activity to recompute totals; called once per text change of any quantity
     * field.
     */
    public interface OnChangeQuantityListener {
        void onChangeQuantity();
    }

    private class ViewHolder {
        TextView date;
        TextView number;
        TextView supplierName;
        TextView price;
        TextView extraField;
        EditText quantity;
    }
}
