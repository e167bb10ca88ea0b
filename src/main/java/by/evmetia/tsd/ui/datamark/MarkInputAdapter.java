/*
 * List adapter that shows the marks in its list, one row each, with a coloured status strip, the
 * code and the quantity. MarkInputActivity fills and edits the list directly through getList and
 * then notifies the adapter. Touching a row's quantity field reports that row's position to the
 * listener set by setOnReqMarkQuantityListener. That listener must be set before any row is
 * touched.
 */
package by.evmetia.tsd.ui.datamark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import by.evmetia.tsd.R;
import by.evmetia.tsd.datamark.GISMT;
import by.evmetia.tsd.global.Const;
import by.evmetia.tsd.global.Opt;
import by.evmetia.tsd.global.interfaces.OnReqMarkQuantityListener;

import java.util.ArrayList;

public class MarkInputAdapter extends BaseAdapter {
    private Context context;
    protected ArrayList<MarkInputActivity.Mark> list;
    /**
     * Read once from the global options when the adapter is built. Its enable flag chooses which
     * status scheme colours the rows.
     */
    private GISMT gismt;

    private OnReqMarkQuantityListener listener;

    public MarkInputAdapter(Context context) {
        this.context = context;
        this.list = new ArrayList<>();
        gismt = Opt.getInstance().gismt;
    }

    private class ViewHolder {
        protected View status;
        protected TextView code;
        protected TextView quantity;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public ArrayList<MarkInputActivity.Mark> getList() {
        return list;
    }

    private EditText activatedEditText = null;

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Rows are recycled. The holder and the touch listener are created only for a new view, so
        // per-row data must come from what each bind sets.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.row_document_item_mark, viewGroup, false);
            holder.status = convertView.findViewById(R.id.indicator);
            holder.code = convertView.findViewById(R.id.code);
            holder.quantity = convertView.findViewById(R.id.quantity);

            holder.quantity.setOnTouchListener((view, motionEvent) -> {
                final TextView et = (TextView) view;
                if (null == et) {
                    return false;
                }
                // The position comes from the tag set on each bind, not from a captured index,
                // because a recycled view may now show another row. Returning false lets the touch
                // go on to the view.
                final int position = Integer.valueOf(et.getTag().toString());
                listener.OnReqMarkQuantity(position);
                return false;
            });

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();


        final Integer status = list.get(i).getStatus();

        // With gismt enabled, only statuses 50 and 55 get a colour. Any other value gives colour
        // 0, which is fully transparent.
        if (gismt.enable) {
            int resultId = 0;
            switch (status) {
                case 50:
                case 55:
                    resultId = Const.Color.intLOT_STATUS0;
                    break;
            }
            holder.status.setBackgroundColor(resultId);
        } else {
            final int colorStatus;
            switch (status) {
                case 0:
                    colorStatus = Const.Color.intLOT_STATUS0;
                    break;
                case 1:
                    colorStatus = Const.Color.intLOT_STATUS1;
                    break;
                case 2:
                    colorStatus = Const.Color.intLOT_STATUS2;
                    break;
                default:
                    colorStatus = 0;
                    break;
            }

            holder.status.setBackgroundColor(colorStatus);
        }

        final String code = list.get(i).getCode();
        holder.code.setText(code);

        holder.quantity.setText(String.valueOf(list.get(i).getQuantity()));
        // Stores the row position for the quantity touch listener.
        holder.quantity.setTag(i);

        return convertView;
    }

    public void setOnReqMarkQuantityListener(OnReqMarkQuantityListener listener) {
        this.listener = listener;
    }

}
