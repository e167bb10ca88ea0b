/*
 * Supplies goods search suggestions: the filter turns the typed text into an SQL selection for
 * GoodsDao, and getView binds each match as a row. Android's Filter runs performFiltering on a
 * worker thread and publishResults on the UI thread, so mResults is only replaced on the UI
 * thread. Searchable columns come from the GoodsSearchFields setting. The stock-only restriction
 * comes from GoodsStockOnly, read once when the adapter is built. Rows show name, barcode, price,
 * balance and extra fields, with a batch marker and alternating backgrounds.
 */
package by.evmetia.tsd.ui.goods;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import by.brivenor.HtmlBuilder;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;

import java.util.ArrayList;
import java.util.List;

public class SearchGoodsAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    private List<GoodsEntity> mResults;
    private boolean mStockOnly;

    @Override
    public GoodsEntity getItem(int position) {
        // The position must be within the current result list.
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        GoodsEntity item = getItem(position);
        return item.id;
    }


    private class ViewHolder {
        TextView textNaim;
        TextView textBarcode;
        TextView textPrice;
        TextView textQuant;
        TextView textExtra;
        ColorStateList defaultNaimColors;
    }

    public SearchGoodsAdapter(Context context) {
        mContext = context;
        mResults = new ArrayList<>();
        // Read only here, so a later change to this setting does not affect an adapter that
        // already exists.
        mStockOnly = Preferences.getBoolean("GoodsStockOnly", false);
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                GoodsDao dao = new GoodsDao();

                FilterResults filterResults = new FilterResults();
                // Blank or whitespace-only input skips the query and returns count 0, which makes
                // publishResults invalidate the list while keeping the previous results.
                if (charSequence != null && !charSequence.toString().trim().isEmpty()) {

                    // The always-true start lets every later condition begin with "and".
                    String selection = "1=1";

                    if (mStockOnly) {
                        // Only zero balances are excluded; negative balances still match.
                        selection += " and goods.quant <> 0 ";
                    }

                    String fields = "barcode naim";
                    fields = Preferences.getString("GoodsSearchFields", fields);
                    // Column names are separated by spaces; an empty setting gives an empty array,
                    // which adds no text condition, so the query returns the first MAX_RESULTS
                    // rows allowed by the stock rule.
                    String[] array = TextUtils.split(fields, " ");

                    if (array.length > 0) {
                        selection += " and ";
                        fields = "";
                        // Each column is wrapped in ifnull so that a null column cannot turn the
                        // whole concatenation into null, and the columns are joined with ||. The
                        // LIKE then runs over one combined string: the default setting with input
                        // "mil" gives ifnull(barcode,'') || ifnull(naim,'') LIKE '%MIL%', and a
                        // match may span the joint between two columns.
                        for (String field : array) {
                            if (!fields.isEmpty()) fields += " || ";
                            String fieldFormat = " ifnull(%s,'')";
                            fields += String.format(fieldFormat, field);
                        }
                        // кавычки экранируются, чтобы ввод не ломал SQL-литерал
                        selection += fields + " LIKE '%" + charSequence.toString().toUpperCase().replace("'", "''") + "%' ";
                    }

                    // Results are ordered by name, and among equal names the larger balance comes
                    // first.
                    String orderBy = "goods.naim ASC, goods.quant DESC";

                    List<GoodsEntity> entities = dao.getEntitiesList(selection, null, orderBy, MAX_RESULTS);
                    filterResults.values = entities;
                    filterResults.count = entities != null ? entities.size() : 0;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An empty result only invalidates the list; mResults is not cleared.
                if (filterResults != null && filterResults.count > 0) {
                    mResults = (List<GoodsEntity>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.search_goods_item, parent, false);

            holder = new ViewHolder();
            holder.textNaim = (TextView) view.findViewById(R.id.name);
            // The whole ColorStateList is kept and restored on every bind, so the name's
            // state-dependent colours return after an item colour is removed.
            holder.defaultNaimColors = holder.textNaim.getTextColors();
            holder.textBarcode = (TextView) view.findViewById(R.id.barcode);
            holder.textPrice = (TextView) view.findViewById(R.id.price);
            holder.textQuant = (TextView) view.findViewById(R.id.quant);
            holder.textExtra = (TextView) view.findViewById(R.id.fields);

            // As with the goods list, balance and price hiding is applied only when a row is
            // inflated.
            if (Preferences.documentEntity != null) {
                VopPreferences preferences = Preferences.documentEntity.preferences();
                if (preferences.hideBalance) {
                    holder.textQuant.setVisibility(View.GONE);
                    view.findViewById(R.id.labelQuant).setVisibility(View.GONE);
                }
                if (preferences.hidePrice) {
                    holder.textPrice.setVisibility(View.GONE);
                    view.findViewById(R.id.labelPrice).setVisibility(View.GONE);
                }
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        GoodsEntity item = getItem(position);

        // The default colour is restored before the item colour is tried, so a reused row never
        // keeps the previous item's colour.
        holder.textNaim.setTextColor(holder.defaultNaimColors);
        if (!TextUtils.isEmpty(item.foregroundColor)) {
            try {
                int naimColor = Color.parseColor(item.foregroundColor);
                holder.textNaim.setTextColor(naimColor);
            } catch (Exception ignored) {
            }
        }


        // проверка есть ли партионка в БД
        List<BatchEntity> list = new BatchDao().getListByBarcode(item.barcode, null);
        HtmlBuilder html = new HtmlBuilder();
        // A bold ✽ marker and the batch count in small red text go before the name whenever the
        // barcode has batch records.
        if (list != null && !list.isEmpty()) {
            html.add("✽").bold().space().add(String.valueOf(list.size())).small().space().color("#CC0000");
        }
        html.append(item.name);

        holder.textNaim.setText(HtmlCompat.fromHtml(html.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        holder.textBarcode.setText(item.barcode);
        holder.textPrice.setText(NumberExtentionsKt.formatCurrency(item.price));
        holder.textQuant.setText(NumberExtentionsKt.formatQuantity(item.quant));

        List<String> fieldList = new ArrayList<String>();
        // Only indices 1 to 5 are read, and each of those entries must be non-null; the non-empty
        // ones appear one per line as HTML.
        for (int i = 1; i <= 5; i++) {
            if (!item.field[i].isEmpty()) fieldList.add(item.field[i]);
        }
        String fields = TextUtils.join("<br>", fieldList);
        if (!TextUtils.isEmpty(fields)) {
            holder.textExtra.setText(HtmlCompat.fromHtml(fields, HtmlCompat.FROM_HTML_MODE_LEGACY));
            holder.textExtra.setVisibility(View.VISIBLE);
        } else {
            holder.textExtra.setVisibility(View.GONE);
        }

        // чередование фона строк
        view.setBackgroundResource(position % 2 == 0 ? R.drawable.listview_selector_even : R.drawable.listview_selector_odd);

        return view;
    }


    /**
     * Caps the number of rows each search asks GoodsDao for.
     */
    private final long MAX_RESULTS = 50;


}
