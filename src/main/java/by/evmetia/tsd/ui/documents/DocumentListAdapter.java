/*
 * Binds each document row by inflating the row layout only when no recycled view is given and
 * caching its child views in a holder stored in the view's tag. It then fills the lock icon,
 * operation name, number, date, totals and an extra HTML block built from the comment, the
 * analytics slots and a looked-up order. getItemId exposes each document's id so that
 * getItemPosition can map an id back to a row index. The filled row is passed through the base
 * adapter's getView before it is returned.
 */
package by.evmetia.tsd.ui.documents;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class DocumentListAdapter extends ArrayAdapter<DocumentEntity> {

	private List<DocumentEntity> data = new ArrayList<>();
	private int mResource;

	/**
	 * Holds the child views found once at inflation, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		public ImageView imageStatus;
		public TextView textNum;
		public TextView textName;
		public TextView textStock;
		public TextView textDate;
		public TextView textAmount;
		public TextView textQuant;
		public TextView textCount;
		public TextView textExtra;
	}


	public DocumentListAdapter(@NonNull Context context, List<DocumentEntity> data) {
		super(context, R.layout.row_documents_item, data);
		mResource = R.layout.row_documents_item;
	}


	@Override
	public long getItemId(final int position){
		// Uses the document's id field as the row id, which is the value getItemPosition compares
		// against.
		return getItem(position).id;
	}

	/**
	 * Scans the rows in order and returns the first index whose id matches, or -1 when none does
	 * (also for an empty list); for example, ids [7, 12, 30] and id 12 give 1.
	 */
	public int getItemPosition(final long id){
		for (int i = 0; i < getCount(); i++) {
			if(getItemId(i) == id)
				return i;
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A null convertView means there is no row to reuse, so inflate one and look up its
		// children; otherwise the holder comes back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(mResource, null,true);

			holder.imageStatus = convertView.findViewById(R.id.lock);
			holder.textName = convertView.findViewById(R.id.name);
			holder.textNum = convertView.findViewById(R.id.num);
			holder.textStock = convertView.findViewById(R.id.idStock);
			holder.textDate = convertView.findViewById(R.id.date);
			holder.textAmount = convertView.findViewById(R.id.amount);
			holder.textQuant = convertView.findViewById(R.id.quant);
			holder.textCount = convertView.findViewById(R.id.count);
			holder.textExtra = convertView.findViewById(R.id.fields);

			convertView.setTag(holder);
		} else{
			holder = (ViewHolder) convertView.getTag();
		}

		DocumentEntity entity = getItem(position);

		// A closed value of exactly 1 shows the locked icon; any other value shows the unlocked
		// one.
		holder.imageStatus.setImageResource(entity.closed == 1 ? R.drawable.ic_locked : R.drawable.ic_unlocked);

		// Fallback label for a missing operation reference; for example, idVop 5 gives "5. "
		// followed by the localized not-found text.
		String vopNotFound = entity.idVop + ". " + App.instance.getString(R.string.operation_not_found);

		String name = entity.vop != null ? entity.vop.name : vopNotFound;
		holder.textName.setText(name);

		String num = "№ " + entity.number;
		holder.textNum.setText(num);
		// The stock text is set only in flower-shop mode; otherwise this view's text is left as it
		// is.
		if(Preferences.isFlowerShop()) {
			// A missing supplier gives an empty string instead of an id.
			String idAna = entity.supplier != null ? entity.supplier.idAna : "";
			holder.textStock.setText(idAna);
		}

		holder.textDate.setText(DateExtentions.toString(entity.date, DateExtentions.FORMAT_DD_MM_YYYY_HH_MM));
		holder.textAmount.setText(NumberExtentionsKt.formatCurrency(entity.amount));
		holder.textQuant.setText(NumberExtentionsKt.formatQuantity(entity.quantity));
		holder.textCount.setText(String.valueOf(entity.detailsCount));

		// Gathers lines for the extra block in this order: the comment, then each analytics slot's
		// name and non-empty fields, then the linked order's non-null fields.
		List<String> arr1 = new ArrayList<>();
		if(!entity.comment.isEmpty()) {
			arr1.add(entity.comment);
		}

		// analytics slots 1..3, empty slots are skipped
		for(int i = 1; i <= 3; i++) {
			// Index 0 is never read; a present slot always adds its name, and field1 to field3 are
			// added only when non-empty.
			if(entity.ana[i] != null) {
				arr1.add(entity.ana[i].name);
				if(!entity.ana[i].field1.isEmpty()) {
					arr1.add(entity.ana[i].field1);
				}
				if(!entity.ana[i].field2.isEmpty()) {
					arr1.add(entity.ana[i].field2);
				}
				if(!entity.ana[i].field3.isEmpty()) {
					arr1.add(entity.ana[i].field3);
				}
			}
		}

		// Each bind of a row with order numbers runs a fresh OrderDao lookup; a null result adds
		// nothing.
		if(!entity.numberOrders.isEmpty()) {
			OrderDao orderDao = new OrderDao();
			OrderEntity order = orderDao.getEntityByNumbers(entity.numberOrders);
			if(order != null) {
				arr1.addAll(order.getNotNullFields());
			}
		}

		// Joining with <br> and rendering as HTML puts each entry on its own line, so ["note",
		// "Client"] becomes "note<br>Client"; an empty list joins to "" and the view is hidden.
		String joined = TextUtils.join("<br>", arr1);
		if(!TextUtils.isEmpty(joined)) {
			holder.textExtra.setText(HtmlCompat.fromHtml(joined, HtmlCompat.FROM_HTML_MODE_LEGACY));
			holder.textExtra.setVisibility(View.VISIBLE);
		} else {
			holder.textExtra.setVisibility(View.GONE);
		}

		// The base adapter's getView receives the already filled row, and its result is what gets
		// returned.
		convertView = super.getView(position, convertView, parent);

		return convertView;
	}
}
