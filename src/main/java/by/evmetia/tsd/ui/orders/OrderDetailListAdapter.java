/*
 * Renders each OrderDetailEntity as a row_order_item row and reuses recycled rows through a
 * ViewHolder kept in the view's tag. The optional parts of a row are hidden first and only shown
 * again when the current item has data for them. This matters because a recycled row may still
 * show values from the item it displayed before. These parts are the min and max quantity,
 * capacity, unit, load unit and extra fields. The filled row is then handed to the base
 * ArrayAdapter's getView.
 */
package by.evmetia.tsd.ui.orders;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OrderDetailListAdapter extends ArrayAdapter<OrderDetailEntity> {

	/**
	 * The layout inflated for new rows. It is the same one passed to the superclass constructor.
	 */
	private int mResource = R.layout.row_order_item;

	private List<OrderDetailEntity> data = new ArrayList<>();

	public OrderDetailListAdapter(Context context, List<OrderDetailEntity> objects) {
		super(context, R.layout.row_order_item, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View view;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root the attach flag has no effect, and the inflated row root itself is
			// returned.
			view = inflater.inflate(mResource, null, true);

			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		OrderDetailEntity item = getItem(position);
        GoodsEntity goods=item.goods();
        // When no goods record is linked, the barcode doubles as the displayed name.
        String naim=goods != null? goods.name : item.barcode;
		holder.textNaim.setText(naim);
        holder.textBarcode.setText(item.barcode);
        holder.textPrice.setText(NumberExtentionsKt.formatCurrency(item.price));
        holder.textQuant.setText(NumberExtentionsKt.formatQuantity(item.quantity));

		// These are reset on every bind because recycled rows come in with the state of an earlier
		// item. A non-null min or max makes its label visible and fills its value text.
		holder.labelMinQuant.setVisibility(View.GONE);
        holder.labelMaxQuant.setVisibility(View.GONE);
        holder.textMinQuant.setVisibility(View.GONE);
        holder.textMaxQuant.setVisibility(View.GONE);

		if (item.quantityMin!=null){
			holder.labelMinQuant.setVisibility(View.VISIBLE);
            holder.textMinQuant.setText(NumberExtentionsKt.formatQuantity(item.quantityMin));
		}
		if (item.quantityMax!=null){
            holder.labelMaxQuant.setVisibility(View.VISIBLE);
            holder.textMaxQuant.setText(NumberExtentionsKt.formatQuantity(item.quantityMax));
		}

		holder.textCapacity.setVisibility(View.GONE);
		if (goods != null) {
			double capacity = goods.capacity;
			// Capacity 0 or 1 stays hidden. Any other value, such as 0.5 or 12, is shown through
			// formatTrim with 1 as its second argument.
			if (capacity != 0 && capacity != 1){
				String text = NumberExtentionsKt.formatTrim(capacity, 1);
				holder.textCapacity.setText(text);
				holder.textCapacity.setVisibility(View.VISIBLE);
			}
		}

		holder.textUnit.setVisibility(View.GONE);
        if (goods != null && !TextUtils.isEmpty(goods.unit)) {
            holder.textUnit.setText(goods.unit);
            holder.textUnit.setVisibility(View.VISIBLE);
        }

		// isBlank treats null, empty and whitespace-only ids alike, so each of them hides the
		// whole load-unit block.
		holder.layoutLoadUnit.setVisibility(StringUtils.isBlank(item.idLoadUnit)? View.GONE : View.VISIBLE);
		if(!StringUtils.isBlank(item.idLoadUnit)) {
			holder.textLoadUnit.setText(item.idLoadUnit);
		}

		// The non-null fields are joined with <br> and rendered as HTML, so each one lands on its
		// own line. For example, ["a", "b"] becomes "a<br>b". An empty list joins to "", which
		// hides the view.
		String fields=TextUtils.join("<br>", item.getNotNullFields());
		if (!TextUtils.isEmpty(fields)){
            holder.textExtra.setText(HtmlCompat.fromHtml(fields,HtmlCompat.FROM_HTML_MODE_LEGACY));
			holder.textExtra.setVisibility(TextView.VISIBLE);
		} else
			holder.textExtra.setVisibility(TextView.GONE);

		// The prepared row is passed to the base adapter's getView, and its return value is what
		// the list displays.
		return super.getView(position, view, parent);
	}

	/**
	 * Caches the child views, found once per inflated row, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		TextView textNaim;
		TextView textBarcode;
		TextView textPrice;
		TextView textQuant;
		TextView labelMinQuant;
		TextView textMinQuant;
		TextView labelMaxQuant;
		TextView textMaxQuant;
		TextView textExtra;
		TextView textCapacity;
		TextView textUnit;
		View layoutLoadUnit;
		TextView textLoadUnit;

		ViewHolder(View view) {
			textNaim = view.findViewById(R.id.name);
			textBarcode = view.findViewById(R.id.barcode);
            textPrice = view.findViewById(R.id.price);
            textQuant = view.findViewById(R.id.quant);
			labelMinQuant = view.findViewById(R.id.labelMinQuantity);
			textMinQuant = view.findViewById(R.id.minQiantity);
			labelMaxQuant = view.findViewById(R.id.labelMaxQuantity);
			textMaxQuant = view.findViewById(R.id.maxQiantity);
            textExtra = view.findViewById(R.id.fields);
            textCapacity = view.findViewById(R.id.capacity);
            textUnit = view.findViewById(R.id.unit);
			layoutLoadUnit = view.findViewById(R.id.layoutLoadUnit);
			textLoadUnit = view.findViewById(R.id.loadUnit);
		}
	}
}
