/*
 * Lists the selected orders with their number and date, and each row has a drop button that passes
 * the order number to the listener given at construction. Rows are inflated once and reused
 * through a holder kept in the view tag. The click listener is reassigned on every bind, so a
 * recycled row reports the order it currently shows. getItemId returns the order's id field.
 */
package by.evmetia.tsd.ui.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.global.interfaces.OnDropOrderClickListener;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectedOrdersAdapter extends ArrayAdapter<OrderEntity> {

	private List<OrderEntity> data = new ArrayList<>();
	private int mResource;
	/**
	 * Called directly with the order number on a drop click, so it has to be non-null.
	 */
	private OnDropOrderClickListener dropClickListener;

	/**
	 * Caches the drop button and the two text views, so rebinding a recycled row skips the view
	 * lookups.
	 */
	private class ViewHolder {
		public ImageView dropButton;
		public TextView textNumber;
		public TextView textDate;
	}


	public SelectedOrdersAdapter(@NonNull Context context, List<OrderEntity> data, OnDropOrderClickListener dropClickListener) {
		super(context, R.layout.selected_orders_item, data);
		mResource = R.layout.selected_orders_item;
		this.dropClickListener = dropClickListener;
	}


	@Override
	public long getItemId(final int position){
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(mResource, null, true);
			holder.dropButton = convertView.findViewById(R.id.dropButton);
			holder.textNumber = convertView.findViewById(R.id.number);
			holder.textDate = convertView.findViewById(R.id.date);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderEntity entity = getItem(position);

		// The lambda captures this position's entity, and replacing the listener on each bind
		// keeps a reused button from reporting the order it showed before.
		holder.dropButton.setOnClickListener((v) -> {
			dropClickListener.onClick(entity.number);
		});

		// Prefixes the number with "№ " and formats the date as day, month, year, hour and minute.
		holder.textNumber.setText("№ " + entity.number);
		holder.textDate.setText(DateExtentions.toString(entity.date, DateExtentions.FORMAT_DD_MM_YYYY_HH_MM));

		// The filled row goes through the base adapter's getView, and that result is returned.
		convertView = super.getView(position, convertView, parent);

		return convertView;
	}
}
