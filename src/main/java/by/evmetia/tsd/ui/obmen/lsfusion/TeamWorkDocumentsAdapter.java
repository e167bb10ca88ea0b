/*
 * Fills one list row per document with the operation type name looked up by idVop, the user name,
 * the number, the date, and a multi-line comment block. That block is built from the document, its
 * analytic entities and a matching order. Rows reuse inflated views through a ViewHolder kept in
 * the view tag, so findViewById runs only when a new row is inflated. Each getView call makes
 * fresh database lookups through VopDao and, when an order number is set, through OrderDao.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TeamWorkDocumentsAdapter extends ArrayAdapter<DocumentEntity> {

    private int mResource;

    public TeamWorkDocumentsAdapter(@NonNull Context context, @NonNull List<DocumentEntity> data) {
        super(context, R.layout.teamwork_row_document, data);
        mResource = R.layout.teamwork_row_document;
    }

    /**
     * convertView is null only when there is no recycled row to reuse; the holder stored here with
     * setTag is read back with getTag on later calls.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResource, null, true);
            mViewHolder = new ViewHolder();
            mViewHolder.textName = (TextView) convertView.findViewById(R.id.name);
            mViewHolder.textUser = (TextView) convertView.findViewById(R.id.user);
            mViewHolder.textNum = (TextView) convertView.findViewById(R.id.num);
            mViewHolder.textDate = (TextView) convertView.findViewById(R.id.date);
            mViewHolder.textComment = convertView.findViewById(R.id.comment);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        DocumentEntity documentEntity = getItem(position);

        VopEntity vopEntity = new VopDao().getEntityByVop(documentEntity.idVop);

        // A missing operation type shows an empty name instead of failing.
        mViewHolder.textName.setText(vopEntity != null ? vopEntity.name : "");
        mViewHolder.textUser.setText(documentEntity.teamWorkUser.name);
        mViewHolder.textNum.setText("№ " + documentEntity.number);
        mViewHolder.textDate.setText(DateExtentions.toString(documentEntity.date, DateExtentions.FORMAT_DD_MM_YYYY_HH_MM));

        // Lines are collected in this order: the document comment, then for each filled slot 1 to
        // 3 the analytic name followed by its non-empty field1 to field3, then the order's
        // non-null fields. For example, comment "x" plus slot 1 named "A" with only field1 "f"
        // gives "x<br>A<br>f".
        List<String> comment = new ArrayList<>();
        if (!documentEntity.comment.isEmpty()) {
            comment.add(documentEntity.comment);
        }

        for (int i = 1; i <= 3; i++) {

            AnaEntity anaEntity = documentEntity.ana[i];

            if (anaEntity != null) {
                comment.add(anaEntity.name);
                if (!documentEntity.ana[i].field1.isEmpty()) {
                    comment.add(documentEntity.ana[i].field1);
                }
                if (!documentEntity.ana[i].field2.isEmpty()) {
                    comment.add(documentEntity.ana[i].field2);
                }
                if (!documentEntity.ana[i].field3.isEmpty()) {
                    comment.add(documentEntity.ana[i].field3);
                }
            }
        }
        // The order lookup is skipped when numberOrders is null or empty, since
        // StringUtils.isEmpty covers both cases.
        if (!StringUtils.isEmpty(documentEntity.numberOrders)){
            OrderEntity orderEntity = new OrderDao().getEntityByNumber(documentEntity.numberOrders);

            if (orderEntity != null) {
                comment.addAll(orderEntity.getNotNullFields());
            }
        }

        // Lines are joined with <br> and parsed as HTML so that each one shows on its own line; an
        // empty list joins to "" and the comment view is hidden.
        String text = TextUtils.join("<br>", comment);

        if (!TextUtils.isEmpty(text)) {
            mViewHolder.textComment.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            mViewHolder.textComment.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.textComment.setVisibility(View.GONE);
        }



        return super.getView(position, convertView, parent);
    }

    private class ViewHolder {
        TextView textName;
        TextView textUser;
        TextView textNum;
        TextView textDate;
        TextView textComment;
    }

}
