/*
 * Shows each load unit as one HTML line: a block glyph followed by the unit's code in big text,
 * green when scanned and red otherwise. Rows are inflated once and then reused through a holder
 * kept in the view's tag. After the base adapter's getView runs, best-prices mode also sets the
 * row background according to the scan state.
 */
package by.evmetia.tsd.ui.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;

import by.evmetia.tsd.R;
import by.evmetia.tsd.global.Const;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class LoadUnitScanAdapter extends ArrayAdapter<ItemLoadUnit> {

	private List<ItemLoadUnit> data = new ArrayList<>();
	private int resource;


	private class ViewHolder {
		public TextView text;
		public ImageView status;
	}


	public LoadUnitScanAdapter(@NonNull Context context, List<ItemLoadUnit> data) {
		super(context, R.layout.load_unit_scan_item, data);
		resource = R.layout.load_unit_scan_item;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(resource, null,true);

			holder.text = convertView.findViewById(R.id.text);
			holder.status = convertView.findViewById(R.id.status);

			convertView.setTag(holder);
		} else{
			holder = (ViewHolder) convertView.getTag();
		}

		ItemLoadUnit item = getItem(position);
		if(item != null) {
			// The status icon is hidden for every non-null item; only the text color shows the
			// scan state.
			holder.status.setVisibility(View.GONE);

			// Puts the Unicode block character U+2587 before the code; for example, code "A1"
			// becomes "<big>▇ A1</big>".
			String code = String.format("<big>\u2587 %s</big>", item.code);
			holder.text.setText(HtmlCompat.fromHtml(code, HtmlCompat.FROM_HTML_MODE_LEGACY));
			holder.text.setTextColor(item.scanned ? Const.Color.intGREEN : Const.Color.intRED);
		}

		convertView = super.getView(position, convertView, parent);

		// Runs after the base adapter's getView: scanned rows get "#CC0000" and unscanned rows get
		// null passed to setBackgroundColor.
		if(item != null && Preferences.isBestPrices()) {
			String backgroundColor = null;
			setBackgroundColor(convertView, item.scanned ? "#CC0000" : backgroundColor);
		}

		return convertView;
	}
}
