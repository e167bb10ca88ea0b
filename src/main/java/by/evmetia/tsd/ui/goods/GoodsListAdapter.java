/*
 * Shows goods records as list rows with name, barcode, price, balance, capacity, unit, category,
 * up to five extra fields and an image, plus a popup menu on each row. Row views are inflated once
 * and cached in a ViewHolder kept as the view tag. Each later bind resets every optional view, so
 * nothing from the previous item stays on a reused row. Binding queries BatchDao on every call,
 * and CategoryDao when the category setting is on. Image taps and menu picks go to the two
 * listeners given to the constructor.
 */
package by.evmetia.tsd.ui.goods;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import by.brivenor.HtmlBuilder;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.CategoryDao;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.CategoryEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.global.interfaces.OnDotsMenuClickListener;
import by.evmetia.tsd.global.interfaces.OnImageClickListener;
import by.evmetia.tsd.ui.global.Malevich;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class GoodsListAdapter extends ArrayAdapter<GoodsEntity> {
    private Context context;
    private List<GoodsEntity> data = new ArrayList<GoodsEntity>();
    private int mResource;
    private OnImageClickListener imageClickListener;
    private OnDotsMenuClickListener dotsMenuClickListener;

    /**
     * The row layout is fixed to row_goods_item, and the superclass gets the same layout id
     * together with the item list.
     */
    public GoodsListAdapter(Context context, List<GoodsEntity> objects, OnImageClickListener imageClick, OnDotsMenuClickListener dotsMenu) {
        super(context, R.layout.row_goods_item, objects);
        this.context = context;
        this.mResource = R.layout.row_goods_item;
        this.imageClickListener = imageClick;
        this.dotsMenuClickListener = dotsMenu;
    }

    @Override
    public long getItemId(int position) {
        GoodsEntity item = getItem(position);
        return item.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(mResource, null, true);

            // инициализация ViewHolder для хранения элементов интерфейса
            viewHolder.dotsMenu = (ImageView) convertView.findViewById(R.id.dotsMenu);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.imageView.setClipToOutline(true);
            viewHolder.mark = (View) convertView.findViewById(R.id.mark);
            viewHolder.tracking = (View) convertView.findViewById(R.id.tracking);
            viewHolder.textNaim = (TextView) convertView.findViewById(R.id.name);
            viewHolder.textBarcode = (TextView) convertView.findViewById(R.id.barcode);
            viewHolder.textCapacity = (TextView) convertView.findViewById(R.id.capacity);
            viewHolder.textUnit = (TextView) convertView.findViewById(R.id.unit);
            viewHolder.textPrice = (TextView) convertView.findViewById(R.id.price);
            viewHolder.textQuantity = (TextView) convertView.findViewById(R.id.quant);
            viewHolder.textExtra = (TextView) convertView.findViewById(R.id.fields);
            viewHolder.textCategory = (TextView) convertView.findViewById(R.id.category);

            // The layout's default name colour is read before any item colour is applied, so later
            // binds of this reused row can restore it when an item has no foregroundColor or one
            // that cannot be parsed.
            viewHolder.setDefNaimColor(viewHolder.textNaim.getTextColors().getDefaultColor());

            // Balance and price hiding come from the current document's preferences and are
            // applied only at inflation, so a reused row keeps the visibility it was created with;
            // with no current document both stay visible.
            if (Preferences.documentEntity != null) {
                VopPreferences preferences = Preferences.documentEntity.preferences();
                if (preferences.hideBalance) {
                    viewHolder.textQuantity.setVisibility(View.GONE);
                    convertView.findViewById(R.id.labelQuant).setVisibility(View.GONE);
                }
                if (preferences.hidePrice) {
                    viewHolder.textPrice.setVisibility(View.GONE);
                    convertView.findViewById(R.id.labelPrice).setVisibility(View.GONE);
                }
            }

            // сохраняем ViewHolder в теге вьюшки
            convertView.setTag(viewHolder);
        } else {
            // инициализация уже инициализированого конвертера
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GoodsEntity item = getItem(position);
        // A null item leaves the row showing whatever it was last bound to.
        if (item == null) return convertView;

        viewHolder.mark.setVisibility(item.flag.isMarked() ? View.VISIBLE : View.GONE);
        viewHolder.tracking.setVisibility(item.flag.isTracking() ? View.VISIBLE : View.GONE);

        // Popup menu из меню элементов
        final PopupMenu popupMenu = new PopupMenu(context, viewHolder.dotsMenu);
        popupMenu.getMenuInflater().inflate(R.menu.goods_item_menu, popupMenu.getMenu());
        viewHolder.dotsMenu.setOnClickListener(v -> popupMenu.show());
        popupMenu.setOnMenuItemClickListener(item1 -> {
            int id = item1.getItemId();
            if(dotsMenuClickListener != null){
                // The listener gets the chosen menu item id, the goods id and the row position;
                // returning false leaves the click unconsumed.
                dotsMenuClickListener.OnDotsMenuClick(id, item.id, position);
            }

            return false;
        });

        Malevich.loadImage(viewHolder.imageView, item.image);
        viewHolder.imageView.setOnClickListener(view -> imageClickListener.onImageClick(item.image));

        int naimColor = viewHolder.getDefNaimColor();

        // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a colour name; an
        // unparsable value throws and is swallowed, so "#FF0000" gives red while "abc" keeps the
        // default colour.
        if (!TextUtils.isEmpty(item.foregroundColor)) {
            try {
                naimColor = Color.parseColor(item.foregroundColor);
            } catch (Exception ignored) {
            }
        }
        viewHolder.textNaim.setTextColor(naimColor);

        // проверка есть ли партионка в БД
        String naim = item.name;
        List<BatchEntity> list = new BatchDao().getListByBarcode(item.barcode, null);
        HtmlBuilder html = new HtmlBuilder();
        // When the barcode has batch records, a bold ✽ marker and the batch count in small red
        // text go before the name, so three batches show ✽ 3 in front of it; the whole string is
        // parsed as HTML, so any markup in the name is rendered too.
        if (list != null && !list.isEmpty()) {
            html.add("✽").bold().space().add(String.valueOf(list.size())).small().space().color("#CC0000");
        }
        html.append(naim);
        viewHolder.textNaim.setText(HtmlCompat.fromHtml(html.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));


        // Each optional view is hidden first and shown only when its value is present, because a
        // reused row may still hold the previous item's value; a capacity of 0 counts as none.
        viewHolder.textCapacity.setVisibility(View.GONE);
        if (item.capacity != 0) {
            String capacity = NumberExtentionsKt.formatTrim(item.capacity, 1);
            viewHolder.textCapacity.setText(capacity);
            viewHolder.textCapacity.setVisibility(View.VISIBLE);
        }
        viewHolder.textUnit.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(item.unit)) {
            viewHolder.textUnit.setText(item.unit);
            viewHolder.textUnit.setVisibility(View.VISIBLE);
        }
        viewHolder.textCategory.setVisibility(View.GONE);
        // Category appears only when the general setting is on and the lookup finds a record; the
        // lookup runs on every bind.
        if (Preferences.general.showCategory) {
            CategoryEntity category = new CategoryDao().getEntityByIdCategory(item.idCategory);
            if (category != null) {
                viewHolder.textCategory.setText(category.getName());
                viewHolder.textCategory.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.textBarcode.setText(item.barcode);
        viewHolder.textPrice.setText(NumberExtentionsKt.formatCurrency(item.price));
        viewHolder.textQuantity.setText(NumberExtentionsKt.formatQuantity(item.quant));

        List<String> fieldList = new ArrayList<String>();
        // Extra fields are read from indices 1 to 5, so field needs at least six entries, each of
        // those five must be non-null, and index 0 is never shown; the non-empty ones are joined
        // with <br> and parsed as HTML, one per line.
        for (int i = 1; i <= 5; i++) {
            if (!item.field[i].isEmpty()) fieldList.add(item.field[i]);
        }
        String fields = TextUtils.join("<br>", fieldList);
        if (!TextUtils.isEmpty(fields)) {
            viewHolder.textExtra.setText(HtmlCompat.fromHtml(fields, HtmlCompat.FROM_HTML_MODE_LEGACY));
            viewHolder.textExtra.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textExtra.setVisibility(View.GONE);
        }
        //BackgroundColor
        super.getView(position, convertView, parent);
        // The item's background colour is applied after the superclass has handled the row.
        setBackgroundColor(convertView, item.backgroundColor);
        return convertView;
    }

    /**
     * Holds the row's views and the name colour read from the layout when the row was inflated.
     */
    private class ViewHolder {
        ImageView dotsMenu;
        ImageView imageView;
        View mark;
        View tracking;
        TextView textNaim;
        TextView textBarcode;
        TextView textCapacity;
        TextView textUnit;
        TextView textPrice;
        TextView textQuantity;
        TextView textExtra;
        TextView textCategory;

        private Integer defNaimColor;

        Integer getDefNaimColor() {
            return defNaimColor;
        }

        void setDefNaimColor(Integer defNaimColor) {
            this.defNaimColor = defNaimColor;
        }
    }


}
