/*
 * Renders scanned lots as list rows showing a numbered goods name, the lot id, a status colour
 * strip, an accepted-of-capacity counter for aggregated lots and an optional online status line.
 * The goods name is looked up by the lot's barcode on every bind. Each row gets its own popup menu
 * whose entries depend on the current document's preferences and on Preferences.isAVD(). A chosen
 * entry is passed to the listener with the lot id and row position. Row views are reused through a
 * ViewHolder kept in the row's tag.
 */
package by.evmetia.tsd.ui.marking;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Const;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.interfaces.OnDotsMenuClickListener;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.List;

public class ScannedLotAdapter extends ArrayAdapter<ScannedLotEntity> {

    /**
     * Layout inflated for new rows; it matches the layout id given to the base constructor.
     */
    private int mResource = R.layout.scanned_mark_item;
    private OnDotsMenuClickListener dotsMenuClickListener;

    public ScannedLotAdapter(Context context, List<ScannedLotEntity> objects, OnDotsMenuClickListener dotsMenuClickListener) {
        super(context, R.layout.scanned_mark_item, objects);
        this.dotsMenuClickListener = dotsMenuClickListener;
    }

    /**
     * The lot's database id is the row id, and a missing item yields 0.
     */
    @Override
    public long getItemId(int position) {
        var item = getItem(position);
        return item == null ? 0 : item.id;
    }

    /**
     * Linear scan through getItemId, so the cost grows with the list size; returns -1 when no row
     * carries the given lot id.
     */
    public int getItemPosition(long lotId) {

        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) == lotId) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResource, null, true);

            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ScannedLotEntity item = getItem(position);
        // A database lookup runs on each bind; a null result (no goods for the barcode) is shown
        // as "MIX" below.
        GoodsEntity goodsEntity = new GoodsDao().getEntityByBarcode(item.barcode);

        // A fresh popup is built on every bind, so its entries reflect the preferences at that
        // moment and its listener captures this row's item and position.
        PopupMenu popup = new PopupMenu(getContext(), holder.dotsMenu);
        popup.getMenuInflater().inflate(R.menu.cancel_lot, popup.getMenu());

        // The delete entry appears only while a document is open and its vop preferences allow
        // deleting lots.
        if (Preferences.documentEntity != null && Preferences.documentEntity.vop.preferences.allowDeleteLot) {
            popup.getMenuInflater().inflate(R.menu.delete, popup.getMenu());
        }

        if (Preferences.isAVD()) {
            popup.getMenuInflater().inflate(R.menu.copy_lot, popup.getMenu());
        }

        holder.dotsMenu.setOnClickListener(view -> {
            popup.show();
        });

        // The listener receives the menu item id, the lot id and the position; returning false
        // leaves the click unconsumed.
        popup.setOnMenuItemClickListener(menuItem -> {
            int menuId = menuItem.getItemId();

            if (dotsMenuClickListener != null) {
                dotsMenuClickListener.OnDotsMenuClick(menuId, item.id, position);
            }

            return false;
        });

        // Recycled rows may still show the previous lot's icons, so they are cleared before being
        // set again.
        holder.iconStatus.setImageDrawable(null);
        holder.iconBox.setVisibility(View.GONE);
        if (item.aggregation) {

            holder.iconBox.setVisibility(View.VISIBLE);
            holder.iconBox.setImageResource(R.drawable.package_box);
        }

        holder.indicator.setBackgroundColor(Color.TRANSPARENT);

        if (!item.aggregation) {
            holder.layoutAccepted.setVisibility(View.GONE);
        } else {
            holder.layoutAccepted.setVisibility(View.VISIBLE);
            // For aggregated lots the from_things string gets the accepted count first and the box
            // capacity second, e.g. 3 accepted in a box of 10 gives arguments (3, 10).
            var totalCount = item.getBoxCapacity();
            var boxCount = item.getAcceptedCount();

            var countTemplate = App.instance.getString(R.string.from_things, boxCount, totalCount);
            holder.textAcceptedCount.setText(countTemplate);
        }
        holder.textIdLot.setText(item.idLot);

        holder.textSerialNo.setVisibility(View.GONE);

        // Numbering is 1-based: position 0 with goods "Milk" gives "1. Milk".
        var barcodeName = String.format("%s. %s",
                position + 1,
                goodsEntity == null ? "MIX" : goodsEntity.name);

        holder.textBarcodeName.setText(barcodeName);

        // The boxError flag forces red whatever the status; otherwise ACCEPTED is green,
        // PARTIALLY_ACCEPTED orange, BOX_ERROR red, and any other status leaves the strip
        // transparent.
        int statusColor = Color.TRANSPARENT;

        if (!item.boxError) {
            var status = item.getStatus();
            switch (status) {
                case ACCEPTED -> statusColor = Const.Color.intGREEN;
                case PARTIALLY_ACCEPTED -> statusColor = Const.Color.intORANGE;
                case BOX_ERROR -> statusColor = Const.Color.intRED;
            }
        } else {
            statusColor = Const.Color.intRED;
        }

        holder.indicator.setBackgroundColor(statusColor);

        holder.textOnlineStatus.setVisibility(View.GONE);

        // The line is shown only when lotStatus is set; a null message becomes empty, giving e.g.
        // "ERR - ".
        if (item.lotStatus != null) {
            holder.textOnlineStatus.setText(item.lotStatus + " - " + (item.lotStatusMessage == null ? "" : item.lotStatusMessage));
            holder.textOnlineStatus.setVisibility(View.VISIBLE);
        }

        // The base getView is called with the same row, its return value is not used, and the row
        // bound here is returned.
        super.getView(position, convertView, parent);

        return convertView;
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated.
     */
    private class ViewHolder {

        ImageView dotsMenu;
        ImageView iconBox;
        ImageView iconStatus;
        View layoutAccepted;
        View indicator;
        TextView textBarcodeName;
        TextView textIdLot;
        TextView textSerialNo;
        TextView textAcceptedCount;
        TextView textOnlineStatus;

        ViewHolder(View row) {
            dotsMenu = row.findViewById(R.id.dotsMenu);
            iconBox = row.findViewById(R.id.iconBox);
            iconStatus = row.findViewById(R.id.iconStatus);
            indicator = row.findViewById(R.id.indicator);
            textBarcodeName = row.findViewById(R.id.barcodeName);
            textIdLot = row.findViewById(R.id.idLot);
            textSerialNo = row.findViewById(R.id.serial);
            layoutAccepted = row.findViewById(R.id.layoutAccepted);
            textAcceptedCount = row.findViewById(R.id.scannedCount);
            textOnlineStatus = row.findViewById(R.id.onlineStatus);
        }
    }
}
