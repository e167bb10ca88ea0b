/*
 * Builds one list row for each detail line of the current document and fills it from several DAOs
 * while the row is drawn. The constructor takes the document from Preferences. If the document
 * lists order numbers, it loads the matching order once. getView then finds the row's order detail
 * by barcode and reads the goods record, category, analytic entries and scanned lots. What each
 * row shows (menu entries, quantity blocks, colours and an HTML block of extra fields) follows the
 * document's preferences and the goods flags. Menu picks, image taps and comment deletion go out
 * to the three listeners passed in.
 */
package by.evmetia.tsd.ui.documents;

import static by.evmetia.tsd.global.Preferences.general;
import static by.evmetia.tsd.global.Preferences.printer;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import by.brivenor.HtmlBuilder;
import by.brivenor.Utils;
import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.CategoryDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.CategoryEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;
import by.evmetia.tsd.data.database.model.GoodsFlags;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.global.interfaces.OnDeleteImageCommentListener;
import by.evmetia.tsd.global.interfaces.OnDotsMenuClickListener;
import by.evmetia.tsd.global.interfaces.OnImageClickListener;
import by.evmetia.tsd.ui.global.Malevich;
import by.evmetia.tsd.ui.global.adapters.ArrayAdapter;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

public class DocumentItemsAdapter extends ArrayAdapter<DocumentDetailEntity> {

    private OnImageClickListener imageClickListener;
    private OnDeleteImageCommentListener deleteImageCommentListener;
    private OnDotsMenuClickListener dotsMenuClickListener;
    /**
     * Holds the reference that was in Preferences.documentEntity at construction, so a later
     * reassignment there does not reach this adapter. getView and ViewHolder call preferences() on
     * it, so rows can only be drawn while this holds a document.
     */
    DocumentEntity documentEntity;
    DocumentDetailDao documentDetailDao;

    private Context context;

    private int resource;
    private boolean acceptedFilter = false;
    private boolean zeroFilter = false;

    /**
     * Stays null when the document has no order numbers. In that case no row gets an order detail,
     * so order quantities, order fields and the order foreground colour are all skipped.
     */
    OrderEntity orderEntity = null;

    public DocumentItemsAdapter(Context context, List<DocumentDetailEntity> mCollection,
                                OnImageClickListener imageClickListener,
                                OnDeleteImageCommentListener deleteImageCommentListener,
                                OnDotsMenuClickListener dotsMenuClickListener) {
        super(context, R.layout.row_document_item, mCollection);

        this.context = context;
        this.resource = R.layout.row_document_item;
        this.imageClickListener = imageClickListener;
        this.deleteImageCommentListener = deleteImageCommentListener;
        this.dotsMenuClickListener = dotsMenuClickListener;

        documentDetailDao = new DocumentDetailDao();
        documentEntity = Preferences.documentEntity;
        // Only logs the missing document and lets construction finish. The order lookup below is
        // skipped because of the null test on it.
        if (documentEntity == null) {
            Log.d(getClass().getSimpleName(), "documentEntity = null");
        }

        // The order is looked up once here rather than per row. Each row then only searches this
        // one order by barcode.
        if (documentEntity != null && !TextUtils.isEmpty(documentEntity.numberOrders)) {
            orderEntity = new OrderDao().getEntityByNumbers(documentEntity.numberOrders);
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the entity's own id as the row id and falls back to 0 when the position holds no
        // item.
        DocumentDetailEntity entity = (DocumentDetailEntity) getItem(position);
        return (entity != null) ? entity.id : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DocumentDetailEntity entity = (DocumentDetailEntity) getItem(position);
        ViewHolder holder;
        // A fresh view gets a new ViewHolder, which also records default text colours. A recycled
        // view reuses its holder, so every optional widget below must be reset, or it keeps state
        // from the row it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Looked up by barcode in the preloaded order. The result stays null when there is no
        // order or no detail with this barcode.
        OrderDetailEntity orderDetailEntity = null;
        if (orderEntity != null) {
            orderDetailEntity = orderEntity.getOrderDetailByBarcode(entity.barcode);
        }
        GoodsEntity goodsEntity = entity.goodsEntity();
        // Default flags built from 0 stand in when the row has no goods record, so the flag checks
        // below need no null test.
        GoodsFlags goodsFlags = new GoodsFlags(0L);
        if (goodsEntity != null) {
            goodsFlags = goodsEntity.flag;
        }

        // The mark badge needs both marking enabled for the document and the goods flagged as
        // marked. Tracking depends only on the goods flag.
        holder.mark.setVisibility((documentEntity.preferences().isMarking && goodsFlags.isMarked()) ? View.VISIBLE : View.GONE);
        holder.tracking.setVisibility(goodsFlags.isTracking() ? View.VISIBLE : View.GONE);

        // меню "три точки"
        PopupMenu popupMenu = new PopupMenu(this.context, holder.dotsMenu);
        // Each inflate call appends its items to the same popup menu, so the entries build up in
        // the order of the checks below.
        popupMenu.inflate(R.menu.edit);

        // The replace entry is offered only while the row has no replace value. The delete-replace
        // entry below needs one, so a row gets at most one of the two.
        if (goodsFlags.isInternetStore() && documentEntity.preferences().useReplaceInternetOrder
                && TextUtils.isEmpty(entity.replace)) {
            popupMenu.inflate(R.menu.item_replace);
        }
        if (!TextUtils.isEmpty(entity.replace)) {
            popupMenu.inflate(R.menu.item_delete_replace);
        }
        if (printer.enable && printer.directPrinting) {
            popupMenu.inflate(R.menu.print_ticket);
        }
        if (documentEntity.preferences().isMarking && goodsFlags.isMarked()) {
            popupMenu.inflate(R.menu.cancel_lot);
        }
        // A new popup is built on every getView call. The click listeners are rebound each time so
        // they capture this row's entity and position, not those of the row the view showed
        // before.
        holder.dotsMenu.setOnClickListener(v -> {
            popupMenu.show();
        });
        // Passes the chosen menu id, the detail id and the list position to the listener. It
        // returns false, so the click is not reported as consumed.
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (dotsMenuClickListener != null) {
                dotsMenuClickListener.OnDotsMenuClick(id, entity.id, position);
            }
            return false;
        });

        // Hides the dots button when none of the inflated menus added any item.
        if (popupMenu.getMenu().size() == 0) {
            holder.dotsMenu.setVisibility(View.GONE);
        }

        // Total quantity over all rows of the document with this barcode. It is shown below as the
        // sum when team work is off.
        double quantByBarcode = documentEntity.getQuantityByBarcode(entity.barcode);

        ImageView imageView = holder.imageView;
        // Loads the goods picture and opens it on tap. Without goods, a null image is loaded and
        // the tap listener is cleared, so a recycled view does not open the previous row's
        // picture.
        if (goodsEntity != null) {
            Malevich.loadImage(imageView, goodsEntity.image);
            holder.imageView.setOnClickListener(v -> imageClickListener.onImageClick(goodsEntity.image));
        } else {
            Malevich.loadImage(imageView, null);
            holder.imageView.setOnClickListener(null);
        }

        // Hidden first so a recycled view does not keep the comment icon. It is shown again only
        // when this row has an attached image.
        holder.imageViewCommemt.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(entity.image)) {
            holder.imageViewCommemt.setVisibility(View.VISIBLE);
            holder.imageViewCommemt.invalidate();
            holder.imageViewCommemt.setOnClickListener(view -> {
                // Opens the attached image in a dialog. The dialog callback hands the whole entity
                // to the delete listener so the owner can drop the image comment.
                DialogExtentions.dialogWithImageComment(context, entity.image, dialog -> {
                    if (deleteImageCommentListener != null) {
                        deleteImageCommentListener.OnDelete(entity);
                    }
                });
            });
        }
        String name = context.getString(R.string.new_goods);
        if (goodsEntity != null) {
            name = goodsEntity.name;
        }
        String nameText;
        // Prefixes the sequence number when the document asks for it. For example, npp 3 and name
        // Milk give "3. Milk". Rows without a positive number show the bare name.
        if (documentEntity.preferences().requestNPP && Utils.NVL(entity.npp) > 0) {
            nameText = String.format(Locale.ROOT, "%d. %s", entity.npp, name);
        } else {
            nameText = name;
        }

        // The name goes through HtmlCompat, so markup in a goods name is rendered, not shown as
        // text.
        holder.textName.setText(HtmlCompat.fromHtml(nameText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        holder.textBarcode.setText(entity.barcode);
        holder.textTime.setText(DateExtentions.toString(entity.date, DateExtentions.FORMAT_DD_MM_YYYY_HH_MM));

        // замены
        holder.textReplace.setVisibility(View.GONE);
        // When both are set, replaceBy wins and is shown as " -> value". Otherwise a replace value
        // is shown as " == value".
        if (!TextUtils.isEmpty(entity.replaceBy)) {
            holder.textReplace.setText(" -> " + entity.replaceBy);
            holder.textReplace.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(entity.replace)) {
            holder.textReplace.setText(" == " + entity.replace);
            holder.textReplace.setVisibility(View.VISIBLE);
        }

        holder.textCategory.setVisibility(View.GONE);
        // Runs a category query on every bind when categories are enabled. The label stays hidden
        // if no category matches the id.
        if (general.showCategory && goodsEntity != null && !TextUtils.isEmpty(goodsEntity.idCategory)) {
            CategoryDao categoryDao = new CategoryDao();
            CategoryEntity category = categoryDao.getEntityByIdCategory(goodsEntity.idCategory);
            if (category != null) {
                holder.textCategory.setText(category.getName());
                holder.textCategory.setVisibility(View.VISIBLE);
            }
        }

        holder.textCapacity.setVisibility(View.GONE);
        if (goodsEntity != null) {
            // Capacities of 0 and 1 are hidden. For example, 0.5 is formatted with formatTrim at
            // one digit and shown, while 1.0 stays hidden.
            if (goodsEntity.capacity != 0.0 && goodsEntity.capacity != 1.0) {
                String capacity = NumberExtentionsKt.formatTrim(goodsEntity.capacity, 1);
                holder.textCapacity.setText(capacity);
                holder.textCapacity.setVisibility(View.VISIBLE);
            }
        }

        holder.textUnit.setVisibility(View.GONE);
        if (goodsEntity != null && !TextUtils.isEmpty(goodsEntity.unit)) {
            holder.textUnit.setText(goodsEntity.unit);
            holder.textUnit.setVisibility(View.VISIBLE);
        }

        holder.textPrice.setText(NumberExtentionsKt.formatCurrency(entity.price));

        // Balance is the goods quant and shows 0 when the row has no goods record.
        holder.textBalance.setText(NumberExtentionsKt.formatQuantity((goodsEntity == null) ? 0.0 : goodsEntity.quant));

        holder.textQuant.setText(NumberExtentionsKt.formatQuantity(entity.quantity));

        // The running sum is hidden for order documents, unless ungrouped order items are allowed,
        // and always when items are grouped. For example, isOrder true with noGroupItemOrder false
        // hides it, and groupItems true hides it whatever the order settings.
        boolean hideQuantSum = (documentEntity.preferences().isOrder && !documentEntity.preferences().noGroupItemOrder)
                || documentEntity.preferences().groupItems;
        if (!hideQuantSum) {
            // With team work equal to 1, the row's own team quantity is shown. Any other teamWork
            // value uses the document-wide total for the barcode.
            double quantSum = (documentEntity.teamWork == 1) ? entity.quantityTeam : quantByBarcode;
            holder.textQuantSum.setText(NumberExtentionsKt.formatQuantity(quantSum));
        } else {
            holder.textQuantSum.setVisibility(View.GONE);
            holder.textLabelQuantSum.setVisibility(View.GONE);
        }

        // Order quantity appears only for order documents whose order has a detail for this
        // barcode. Otherwise its label and value are both hidden.
        if (documentEntity.preferences().isOrder && orderDetailEntity != null) {
            holder.textQuantOrder.setText(NumberExtentionsKt.formatQuantity(orderDetailEntity.quantity));
            holder.textQuantOrder.setVisibility(View.VISIBLE);
            holder.textLabelQuantOrder.setVisibility(View.VISIBLE);
        } else {
            holder.textQuantOrder.setVisibility(View.GONE);
            holder.textLabelQuantOrder.setVisibility(View.GONE);
        }

        // дополнительное количество
        if (!documentEntity.preferences().requestExtraQuantity) {
            holder.textLabelExtraQuant.setVisibility(View.GONE);
            holder.textExtraQuant.setVisibility(View.GONE);
            holder.textLabelExtraQuantSum.setVisibility(View.GONE);
            holder.textExtraQuantSum.setVisibility(View.GONE);
        } else {
            // The label text comes from the alias in the general preferences rather than a fixed
            // string.
            holder.textLabelExtraQuant.setText(general.aliasExtraQuant());
            holder.textExtraQuant.setText(NumberExtentionsKt.formatQuantity(entity.extraQuantity));
            // The extra-quantity sum needs the quantity sum visible and teamWork exactly 0. A
            // teamWork of 1 or any other value hides it, unlike the plain sum above, which only
            // tests for 1.
            if (!hideQuantSum && documentEntity.teamWork == 0) {
                double extraQuantSum = documentEntity.getExtraQuantityByBarcode(entity.barcode);
                holder.textExtraQuantSum.setText(NumberExtentionsKt.formatQuantity(extraQuantSum));
            } else {
                holder.textLabelExtraQuantSum.setVisibility(View.GONE);
                holder.textExtraQuantSum.setVisibility(View.GONE);
            }
        }

        // Restores the colours captured when the view was inflated. Without this, a recycled view
        // would keep the red quantity colour of an earlier flagged row.
        holder.textQuant.setTextColor(holder.defQuantColor);
        holder.textQuantSum.setTextColor(holder.defQuantSumColor);
        holder.textQuantOrder.setTextColor(holder.defQuantOrderColor);

        holder.indicator.setBackgroundColor(Color.TRANSPARENT);
        // acceptedFlag 1 gives a red indicator, and any larger value such as 2 gives orange. Both
        // cases turn the quantity and order quantity red, while 0 or less leaves the indicator
        // transparent.
        if (entity.acceptedFlag > 0) {
            int colorId = R.color.colorOrange;
            if (entity.acceptedFlag == 1) {
                colorId = R.color.colorRed;
            }

            holder.indicator.setBackgroundColor(ContextCompat.getColor(context, colorId));
            holder.textQuant.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
            holder.textQuantOrder.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        }

        String foreColor = "";
        if (goodsEntity != null) {
            foreColor = goodsEntity.foregroundColor;
        }
        // A non-empty foreground colour on the order detail overrides the goods colour.
        if (orderDetailEntity != null && !TextUtils.isEmpty(orderDetailEntity.foreground_color)) {
            foreColor = orderDetailEntity.foreground_color;
        }

        int foregroundColor = holder.defNaimColor;
        if (!TextUtils.isEmpty(foreColor)) {
            // A string that Color.parseColor cannot read is swallowed here, and the name keeps the
            // default colour captured by the holder.
            try {
                foregroundColor = Color.parseColor(foreColor);
            } catch (Exception ignored) {
            }
        }

        holder.textName.setTextColor(foregroundColor);

        // Collects HTML snippets, each later joined with a line break, in this order: order
        // fields, analytics, dates, custom fields, comment, goods fields, batches and lots.
        List<String> fields = new ArrayList<>();

        if (orderDetailEntity != null) {
            fields.addAll(orderDetailEntity.getNotNullFields());
        }

        // Дополнительное поле "АНА1, АНА2"
        if (documentEntity.vop != null) {
            // Each analytic line appears only when the document's operation defines that slot and
            // the row has an id that resolves to an entry. The slot's name is used as the title.
            if (documentEntity.vop.detailVan1 != null) {
                String title = documentEntity.vop.detailVan1.name;
                if (!TextUtils.isEmpty(entity.idAna1)) {
                    AnaDao anaDao = new AnaDao();
                    AnaEntity anaEntity = anaDao.getEntityByAna(entity.idAna1);
                    if (anaEntity != null) {
                        fields.add(new HtmlBuilder(title + " ")
                                .append(new HtmlBuilder(anaEntity.name)
                                        .color("#000000")
                                        .big())
                                .toString());
                    }
                }
            }
            if (documentEntity.vop.detailVan2 != null) {
                String title = documentEntity.vop.detailVan2.name;
                if (!TextUtils.isEmpty(entity.idAna2)) {
                    AnaDao anaDao = new AnaDao();
                    AnaEntity anaEntity = anaDao.getEntityByAna(entity.idAna2);
                    if (anaEntity != null) {
                        fields.add(new HtmlBuilder(title + " ")
                                .append(new HtmlBuilder(anaEntity.name)
                                        .color("#000000")
                                        .big())
                                .toString());
                    }
                }
            }
        }

        // Dates use the day-month-year format without time and are labelled with the configurable
        // aliases.
        if (entity.date1 != null) {
            fields.add(new HtmlBuilder(general.aliasDate1() + " ")
                    .append(new HtmlBuilder(DateExtentions.toString(entity.date1, DateExtentions.FORMAT_DD_MM_YYYY))
                            .color("#000000")
                            .big())
                    .toString());
        }
        if (entity.date2 != null) {
            fields.add(new HtmlBuilder(general.aliasDate2() + " ")
                    .append(new HtmlBuilder(DateExtentions.toString(entity.date2, DateExtentions.FORMAT_DD_MM_YYYY))
                            .color("#000000")
                            .big())
                    .toString());
        }

        // Custom fields are read from indices 1 to 3 of the field array, each paired with its own
        // alias.
        if (!TextUtils.isEmpty(entity.field[1])) {
            fields.add(new HtmlBuilder(general.aliasField1() + " ")
                    .append(new HtmlBuilder(entity.field[1])
                            .color("#000000")
                            .big())
                    .toString());
        }

        if (!TextUtils.isEmpty(entity.field[2])) {
            fields.add(new HtmlBuilder(general.aliasField2() + " ")
                    .append(new HtmlBuilder(entity.field[2])
                            .color("#000000")
                            .big())
                    .toString());
        }

        if (!TextUtils.isEmpty(entity.field[3])) {
            fields.add(new HtmlBuilder(general.aliasField3() + " ")
                    .append(new HtmlBuilder(entity.field[3])
                            .color("#000000")
                            .big())
                    .toString());
        }

        // The comment is added without a label, only styled.
        if (!TextUtils.isEmpty(entity.comment)) {
            fields.add(new HtmlBuilder(entity.comment)
                    .color("#000000")
                    .big()
                    .toString());
        }

        // Goods fields are merged into a single line separated by " ● " and are skipped when the
        // list is empty.
        if (goodsEntity != null) {
            List<String> goodsFields = goodsEntity.getNotNullFields();
            if (!goodsFields.isEmpty()) {
                fields.add(TextUtils.join(" ● ", goodsFields));
            }
        }
        // Партии
        if (!TextUtils.isEmpty(entity.batch)) {
            // The batch quantity is printed through String.valueOf, so a double such as 5 appears
            // as "5.0".
            double amount = entity.getBathQuantity();
            HtmlBuilder builder = new HtmlBuilder(context.getString(R.string.filledBatches)).space()
                    .append(new HtmlBuilder(String.valueOf(amount))
                            .italic()
                            .color("#000000")
                            .big());
            fields.add(builder.toString());
        }

        // Принятые марки
        if (documentEntity.preferences().isMarking) {
            // Stays null when the goods are not marked, so the lot line is skipped without a
            // query.
            Integer lotCount = null;
            if (goodsEntity != null && goodsEntity.flag.isMarked()) {
                ScannedLotDao scannedLotDao = new ScannedLotDao();
                // The filter matches accepted lots of this document and this detail row. The two
                // ids are bound as selection arguments in the same order as the placeholders.
                StringJoiner sj = new StringJoiner(" and ");
                sj.add("iddocument=?");
                sj.add("iddetail=?");
                sj.add("accepted=1");
                Collection<ScannedLotEntity> collection =
                        scannedLotDao.getEntities(sj.toString(),
                                new String[]{String.valueOf(documentEntity.id), String.valueOf(entity.id)},
                                null, null, null);
                if (collection != null) {
                    // Aggregation lots are excluded from the sum. The reduce starts at 0, so an
                    // empty result gives 0, and the lot line is then left out by the test below.
                    lotCount = collection.stream()
                            .filter(it -> !it.aggregation)
                            .map(it -> it.getAcceptedCount())
                            .reduce(0, Integer::sum);
                }
            }

            HtmlBuilder builderLots = null;

            if (lotCount != null && lotCount > 0) {
                builderLots = new HtmlBuilder(context.getString(R.string.lots) + ":").space()
                        .append(new HtmlBuilder(String.valueOf(lotCount))
                                .italic()
                                .color("#000000")
                                .big());

            }
            if (documentEntity.preferences().allowTrustAccept && goodsEntity != null
                    && goodsEntity.flag.isMarked() && goodsEntity.trustAcceptPercent > 0.0 && Preferences.isSanta()) {
                // The minimum is a percentage of the row quantity. For example, quantity 20 and
                // trustAcceptPercent 50 give 20 / 100 * 50 = 10.0.
                double minCount = (entity.quantity / 100.0) * goodsEntity.trustAcceptPercent;
                HtmlBuilder buildTrust = new HtmlBuilder(" Мин. марок:").space()
                        .append(new HtmlBuilder(String.valueOf(minCount))
                                .italic()
                                .color("#000000")
                                .big());
                // The trust minimum is appended to the lots line when one exists. Otherwise it
                // forms the line by itself.
                if (builderLots != null) {
                    builderLots.add(buildTrust);
                } else {
                    builderLots = buildTrust;
                }
            }
            if (builderLots != null) {
                fields.add(builderLots.toString());
            }
        }

        // An empty list joins to an empty string, which hides the extra block instead of showing
        // an empty view.
        String string = TextUtils.join("<br>", fields);
        if (!TextUtils.isEmpty(string)) {
            holder.textExtra.setText(HtmlCompat.fromHtml(string, HtmlCompat.FROM_HTML_MODE_LEGACY));
            holder.textExtra.setVisibility(View.VISIBLE);
        } else {
            holder.textExtra.setVisibility(View.GONE);
        }

        holder.indicator.requestLayout();

        // The base class's getView is called after all fields are bound. The row background then
        // takes the goods background colour, or null when the row has no goods.
        super.getView(position, convertView, parent);

        // цвет строки
        setBackgroundColor(convertView, goodsEntity == null ? null : goodsEntity.backgroundColor);

        return convertView;
    }

    /**
     * Stores the flag in the adapter field. The getView shown here does not read it.
     */
    public void setAcceptedFilter(boolean acceptedFilter) {
        this.acceptedFilter = acceptedFilter;
    }

    public void setZeroFilter(boolean zeroFilter) {
        this.zeroFilter = zeroFilter;
    }

    /**
     * Inner class because its constructor reads the adapter's documentEntity for the price and
     * balance visibility.
     */
    private class ViewHolder {
        private Integer defNaimColor;
        private Integer defQuantColor;
        private Integer defQuantSumColor;
        private Integer defQuantOrderColor;

        ImageView dotsMenu;
        View indicator;
        View mark;
        View tracking;

        ImageView imageView;
        ImageView imageViewCommemt;
        TextView textName;
        TextView textTime;
        TextView textBarcode;
        TextView textCategory;
        TextView textPrice;
        TextView textBalance;
        TextView textQuant; // Количество
        TextView textQuantSum;
        TextView textLabelQuantOrder;
        TextView textQuantOrder;
        TextView textLabelQuantSum;
        TextView textLabelExtraQuant;
        TextView textExtraQuant;
        TextView textLabelExtraQuantSum;
        TextView textExtraQuantSum;
        TextView textExtra;
        TextView textReplace;
        TextView textCapacity;
        TextView textUnit;

        View layoutPrice;
        View layoutBalance;

        ViewHolder(View v) {
            dotsMenu = v.findViewById(R.id.dotsMenu);
            indicator = v.findViewById(R.id.indicator);
            mark = v.findViewById(R.id.mark);
            tracking = v.findViewById(R.id.tracking);

            imageView = v.findViewById(R.id.image);
            // Clips both images to their view outline, so the pictures follow the shape of the
            // view's background.
            imageView.setClipToOutline(true);

            imageViewCommemt = v.findViewById(R.id.imageViewComment);
            imageViewCommemt.setClipToOutline(true);

            textName = v.findViewById(R.id.name);
            textTime = v.findViewById(R.id.time);
            textBarcode = v.findViewById(R.id.barcode);
            textCategory = v.findViewById(R.id.category);
            textPrice = v.findViewById(R.id.price);
            textBalance = v.findViewById(R.id.balance);
            textQuant = v.findViewById(R.id.quant);
            textQuantSum = v.findViewById(R.id.quantSum);
            textLabelQuantOrder = v.findViewById(R.id.labelQuantOrder);
            textQuantOrder = v.findViewById(R.id.quantOrder);
            textLabelQuantSum = v.findViewById(R.id.labelQuantSum);
            textLabelExtraQuant = v.findViewById(R.id.labelExtraQuant);
            textExtraQuant = v.findViewById(R.id.extraQuant);
            textLabelExtraQuantSum = v.findViewById(R.id.labelExtraQuantSum);
            textExtraQuantSum = v.findViewById(R.id.extraQuantSum);
            textExtra = v.findViewById(R.id.fields);
            textReplace = v.findViewById(R.id.replace);
            textCapacity = v.findViewById(R.id.capacity);
            textUnit = v.findViewById(R.id.unit);

            // Price and balance visibility are set only when the holder is created. A recycled
            // view keeps them, which holds as long as the adapter's document and its preferences
            // stay the same.
            VopPreferences preferences = documentEntity.preferences();
            layoutPrice = v.findViewById(R.id.layoutPrice);
            layoutPrice.setVisibility(preferences.hidePrice ? View.GONE : View.VISIBLE);
            layoutBalance = v.findViewById(R.id.layoutBalance);
            layoutBalance.setVisibility(preferences.hideBalance ? View.GONE : View.VISIBLE);

            // Default colours are read from the freshly inflated views before any binding changes
            // them. getView resets to these values on every bind.
            defNaimColor = textName.getTextColors().getDefaultColor();
            defQuantColor = textQuant.getTextColors().getDefaultColor();
            defQuantSumColor = textQuantSum.getTextColors().getDefaultColor();
            defQuantOrderColor = textQuantOrder.getTextColors().getDefaultColor();
        }
    }

}
