/*
 * Renders each OrderEntity as a row_orders_item row showing its number, date, amount, detail
 * count, supplier, operation code and name, and up to three extra fields. getItemId returns the
 * order's database id rather than its position. OrderListActivity relies on that id both to open
 * an order's details and to build its result list. Views are cached in a holder per inflated row,
 * and every optional view is shown or hidden on each bind so recycled rows don't keep old content.
 */
package by.evmetia.tsd.ui.orders;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends ArrayAdapter<OrderEntity> {

    private final int mResource = R.layout.row_orders_item;

    public OrderListAdapter(Context context, List<OrderEntity> objects) {
        super(context, R.layout.row_orders_item, objects);
    }

    /**
     * Returns the entity's id rather than the position. This lets click handlers load the order
     * straight from OrderDao.
     */
    @Override
    public long getItemId(int position) {
        OrderEntity item = getItem(position);
        return item.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view;
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mResource, null, true);
            holder.textName = view.findViewById(R.id.name);
            holder.textNumber = view.findViewById(R.id.num);
            holder.textDate = view.findViewById(R.id.date);
            holder.textSupplier = view.findViewById(R.id.supplier);
            holder.textAmount = view.findViewById(R.id.amount);
            holder.textCount = view.findViewById(R.id.count);
            holder.textVop = view.findViewById(R.id.vop);
            holder.textExtra = view.findViewById(R.id.fields);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        OrderEntity item = getItem(position);

        holder.textNumber.setText("№" + item.number);
        holder.textDate.setText(DateExtentions.toString(item.date, DateExtentions.FORMAT_DD_MM_YYYY));
        double amount = item.getOrderAmount();
        holder.textAmount.setText(NumberExtentionsKt.formatCurrency(amount));
        int count = item.getDetailCount();
        holder.textCount.setText(String.valueOf(count));
        if (item.supplier != null) {
            // Falls back to the idAna key when the supplier name is empty. The name itself is
            // expected to be non-null.
            String supplierText = item.supplier.name.isEmpty() ? item.supplier.idAna : item.supplier.name;
            holder.textSupplier.setText(supplierText);
            holder.textSupplier.setVisibility(TextView.VISIBLE);
        } else
            holder.textSupplier.setVisibility(TextView.GONE);
        // The name line is hidden unless vops resolves to a VopEntity. Each bind with a vop code
        // costs one DAO lookup.
        holder.textName.setVisibility(TextView.GONE);
        if (!TextUtils.isEmpty(item.vops)) {
            holder.textVop.setText(item.vops);
            holder.textVop.setVisibility(TextView.VISIBLE);
            VopDao dao = new VopDao();
            VopEntity entityVop = dao.getEntityByVop(item.vops);
            if (entityVop != null) {
                holder.textName.setText(entityVop.name);
                holder.textName.setVisibility(TextView.VISIBLE);
            }
        } else
            holder.textVop.setVisibility(TextView.GONE);


        List<String> fields = new ArrayList<>();

        // Only indexes 1 to 3 are shown, so the field array needs at least four non-null entries
        // and index 0 is never shown.
        for (int i = 1; i <= 3; i++) {
            if (!item.field[i].isEmpty())
                fields.add(item.field[i]);
        }

        // For example, two non-empty fields "x" and "y" join to "x<br>y". With none the result is
        // "" and the view is hidden.
        String fieldsHTML = TextUtils.join("<br>", fields);
        if (!TextUtils.isEmpty(fieldsHTML)) {
            holder.textExtra.setText(HtmlCompat.fromHtml(fieldsHTML, HtmlCompat.FROM_HTML_MODE_LEGACY));
            holder.textExtra.setVisibility(TextView.VISIBLE);
        } else
            holder.textExtra.setVisibility(TextView.GONE);

        return super.getView(position, view, parent);
    }

    /**
     * Filled once, when a row is inflated in getView, and reused for every later bind of that row.
     */
    private class ViewHolder {
        TextView textName;
        TextView textNumber;
        TextView textDate;
        TextView textSupplier;
        TextView textAmount;
        TextView textCount;
        TextView textVop;
        TextView textExtra;
    }
}
