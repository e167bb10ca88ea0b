/*
 * Lets the user create a new warehouse document or edit an existing one, storing it in the local
 * SQLite database. Choosing an operation in the vop spinner loads mVopEntity, which configures up
 * to three analytic spinners, the order section, the team-work switch and the document number.
 * Orders come from OrderListActivity (request 1) or from a scan dialog, and they feed the
 * load-unit list that LoadUnitScanListActivity (request 2) marks as scanned. The OK action runs
 * okDocument, which calls checkDocument to validate and build the entity. It then either updates
 * the existing row, or optionally reports order status or team work before createDocument writes
 * everything in one transaction.
 */
package by.evmetia.tsd.ui.documents;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import by.brivenor.HtmlBuilder;
import by.brivenor.extentions.DateExtentions;
import by.brivenor.searchablespinner.SearchableSpinner;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.LotDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.OrderDetailDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.dao.UnitLoadDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.LotEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.data.database.entity.UnitLoadEntity;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.databinding.ActivityDocumentBinding;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Functions;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.SimpleArrayList;
import by.evmetia.tsd.global.helpers.Helpers;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.adapters.SimpleListAdapter;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.obmen.LoggedUser;
import by.evmetia.tsd.ui.obmen.lsfusion.LsfObmen;
import by.evmetia.tsd.ui.obmen.lsfusion.TeamWork;
import by.evmetia.tsd.ui.obmen.lsfusion.TeamWorkExecutor;
import by.evmetia.tsd.ui.orders.OrderListActivity;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class DocumentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Non-null only when the activity was started with an "id" extra, which puts the screen in
     * edit mode; okDocument then updates instead of creating, and the spinner listener calls
     * loadData.
     */
    private DocumentEntity mDocumentEntity;
    /**
     * Slot 0 stays null and slots 1 to 3 are used, matching mTextAna, mAdapterAna and the ana
     * array of DocumentEntity, so every loop runs from 1 to 3.
     */
    private SearchableSpinner[] mSpinnerAna;

    /**
     * Analytic kinds keyed by idVan; the spinner listener uses them to label each analytic slot of
     * the chosen operation.
     */
    private SimpleArrayList mVanEntities;
    private SimpleListAdapter mAdapterVop;
    private SimpleListAdapter[] mAdapterAna = new SimpleListAdapter[4];
    private TextView[] mTextAna;
    private ActivityDocumentBinding binding;
    /**
     * Orders linked to a new document, kept unique by case-insensitive number; orders() joins them
     * into the comma list that is stored and queried.
     */
    private List<OrderEntity> orderEntities = new ArrayList<>();
    /**
     * Null until updateLoadUnitList runs for an operation with controlUnitLoad; replaced by the
     * list returned from the scan screen, and set back to null when a Gippo order has items
     * without a container.
     */
    private ArrayList<ItemLoadUnit> loadUnits;
    /**
     * Set once the user accepts the load-unit question, so that the next checkDocument pass,
     * started again through okDocument, goes past that step.
     */
    private boolean confirmedLoadUnit = false;
    /**
     * The operation picked in the spinner; checkDocument stops while it is null, and
     * updateLoadUnitList reads its preferences, so it must be loaded first.
     */
    private VopEntity mVopEntity = null;

    /**
     * While this dialog is showing, onScanner sends scanned barcodes into it instead of into the
     * document number field.
     */
    public AlertDialog dialogScanOrder = null;

    /**
     * Flower shops with a stock key get stock key plus a yyMMddHHmmss stamp for operation "99".
     * Everything else uses a daily counter saved as the day prefix plus three digits. With D as
     * today's yyMMdd and "D007" stored, the counter is D007 minus D000 plus 1, which is 8. "D008"
     * is saved and "8" is returned. A value from another day, or the default "D000", gives 1. The
     * nine-digit values fit in an int, and commit saves the counter on every call.
     */
    public static String getNextDocumentNumber(VopEntity vopEntity) {

        LoggedUser loggedUser = Preferences.online.lastLoggedUser;
        if (Preferences.isFlowerShop() && loggedUser.stock != null && loggedUser.stock.key != null) {
            if (vopEntity != null && vopEntity.idVop.equals("99")) {
                return loggedUser.stock.key + DateExtentions.toString(new Date(), "yyMMddHHmmss");
            }
        }

        String dateNumber = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date());
        SharedPreferences prefs = Preferences.getSharedPreferences();
        String prevNumber = prefs.getString("DocumentNumber", String.format("%s000", dateNumber));
        int counter = 1;
        if (prevNumber.startsWith(dateNumber)) {
            counter = Integer.valueOf(prevNumber) - Integer.valueOf(dateNumber + "000") + 1;
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("DocumentNumber", String.format("%s%03d", dateNumber, counter));
        edit.commit();

        return String.format("%d", counter);
    }

    private void addOrder(OrderEntity orderEntity) {
        if (orderEntity == null) {
            return;
        }

        // A duplicate number, compared case-insensitively, is ignored, so the order list and the
        // load units are not rebuilt.
        OrderEntity orderEntityExisted = orderEntities.stream().filter(o -> orderEntity.number.equalsIgnoreCase(o.number)).findAny().orElse(null);
        if (orderEntityExisted != null) {
            return;
        }

        orderEntities.add(orderEntity);
        updateLoadUnitList();

        // A fresh adapter is set on every add; its delete callback asks for confirmation, removes
        // the matching order, refreshes the list and rebuilds the load units from the remaining
        // orders.
        SelectedOrdersAdapter adapter = new SelectedOrdersAdapter(this, orderEntities, numberOrder -> DialogExtentions.question(this, R.string.warning, R.string.confirm_delete_selected_order, dialogQuestion -> {
            for (OrderEntity orderEntity1 : orderEntities) {
                if (orderEntity1.number.equalsIgnoreCase(numberOrder)) {
                    orderEntities.remove(orderEntity1);
                    ((BaseAdapter) binding.layoutOrderList.selectedOrdersList.getAdapter()).notifyDataSetChanged();
                    // Leaving the for-each right after remove keeps the iterator from being
                    // advanced over a changed list, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
            updateLoadUnitList();
        }));
        binding.layoutOrderList.selectedOrdersList.setAdapter(adapter);
    }

    /**
     * Each number is looked up in the local orders table; numbers not downloaded yet are skipped
     * without any message.
     */
    private void addOrders(ArrayList<String> numberOrders) {
        if (numberOrders == null) {
            return;
        }
        for (String numberOrder : numberOrders) {
            OrderEntity orderEntity = new OrderDao().getEntityByNumber(numberOrder);
            if (orderEntity != null) {
                addOrder(orderEntity);
            }
        }
    }

    /**
     * Returns true as soon as one order detail has no unit-load row for its barcode within the
     * given orders, which may be a comma-joined list; no details at all gives false.
     */
    private boolean checkMissingContainers(String numberOrder) {
        List<OrderDetailEntity> orderDetailEntities = new OrderDetailDao().getDetailsByNumberOrder(numberOrder, null, null);
        if (orderDetailEntities != null) {
            for (OrderDetailEntity orderDetailEntity : orderDetailEntities) {
                UnitLoadEntity unitLoadEntity = new UnitLoadDao().getEntityByBarcodeOrders(numberOrder, orderDetailEntity.barcode);
                if (unitLoadEntity == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No listener is passed, so a failure is logged and shown by createDocument itself, and the
     * screen closes only after a successful save.
     */
    private boolean createDocumentAndFinish(DocumentEntity documentEntity) {
        boolean isSaved = createDocument(documentEntity, null);
        if (isSaved) {
            finish();
        }

        return isSaved;
    }

    /**
     * Inside one transaction, inserts the document and, for linked orders, copies the order
     * details as document details. It marks those orders processed and copies their lots into
     * scanned lots tied to this document. Failures go to the listener's onError, or to the log and
     * an error dialog when there is no listener. The return value is true only if nothing threw
     * and the order details were found or no listener was given.
     */
    public boolean createDocument(DocumentEntity documentEntity, OnCreateDocumentListener onCreateDocumentListener) {
        boolean success = false;
        SQLiteDatabase db = DB.getInstance().getDatabase();
        try {
            // endTransaction in the finally block rolls back everything written here unless
            // setTransactionSuccessful was reached.
            db.beginTransaction();

            DocumentDao documentDao = new DocumentDao();
            long idDocument = documentDao.insert(documentEntity);

            boolean result = true;
            // Documents without orders are saved as a bare header with no details or lots.
            if (!TextUtils.isEmpty(documentEntity.numberOrders)) {
                OrderDetailDao orderDetailDao = new OrderDetailDao();
                List<OrderDetailEntity> orderDetailEntities = orderDetailDao.getDetailsByNumberOrder(documentEntity.numberOrders, null, null);
                if (orderDetailEntities != null) {
                    int demoCount = 0;
                    for (OrderDetailEntity orderDetailEntity : orderDetailEntities) {

                        // Details with an empty barcode are skipped and do not count toward the
                        // demo limit.
                        if (orderDetailEntity.barcode.isEmpty()) {
                            continue;
                        }
                        DocumentDetailEntity documentDetailEntity = new DocumentDetailEntity();
                        documentDetailEntity.idDocument = idDocument;
                        documentDetailEntity.barcode = orderDetailEntity.barcode;
                        documentDetailEntity.price = orderDetailEntity.price;
                        documentDetailEntity.quantityOrder = orderDetailEntity.quantity;
                        documentDetailEntity.idLoadUnit = orderDetailEntity.idLoadUnit;
                        documentDetailEntity.trustAcceptPercent = orderDetailEntity.trustAcceptPercent;
                        UnitLoadEntity unitLoadEntity = new UnitLoadDao().getEntityByBarcodeOrders(documentEntity.numberOrders, orderDetailEntity.barcode);
                        // For Gippo, a detail gets its ordered quantity as accepted only when the
                        // load unit holding its barcode was marked scanned; other details keep the
                        // default quantity.
                        if (Preferences.isGippo() && loadUnits != null) {
                            if (unitLoadEntity != null) {
                                ItemLoadUnit item = loadUnits.stream().filter(i -> StringUtils.equalsIgnoreCase(i.barcode, unitLoadEntity.getBarcodeUnit()) && i.scanned).findAny().orElse(null);
                                if (item != null) {
                                    documentDetailEntity.quantity = orderDetailEntity.quantity;
                                }
                            }
                        }
                        new DocumentDetailDao().insert(documentDetailEntity);

                        // In demo mode at most 10 details are written; for example, 25 valid order
                        // lines produce only the first 10.
                        if (Helpers.getInstance().deviceHelper.DEMO) {
                            demoCount += 1;
                            if (demoCount == 10) {
                                break;
                            }
                        }

                    }

                    // Splits the same comma list that orders() built, so each order is marked
                    // processed and its lots are fetched one by one.
                    String[] orderNumbers = TextUtils.split(documentEntity.numberOrders, ",");
                    OrderDao orderDao = new OrderDao();
                    orderDao.updateProcessed(1, orderNumbers);

                    LotDao lotDao = new LotDao();
                    // The lots of every linked order are copied, one order number at a time.
                    List<LotEntity> lotEntities = new ArrayList<>();
                    for (String orderNumber : orderNumbers) {
                        List<LotEntity> orderLots = lotDao.getEntitiesByOrderNumber(orderNumber);
                        if (orderLots != null) lotEntities.addAll(orderLots);
                    }
                    if (lotEntities != null) {
                        for (LotEntity lotEntity : lotEntities) {

                            ScannedLotEntity scannedLotEntity = new ScannedLotEntity();
                            scannedLotEntity.idLot = lotEntity.idLot;
                            scannedLotEntity.idParent = lotEntity.idParent;

                            scannedLotEntity.idDocument = idDocument;
                            scannedLotEntity.type = lotEntity.type;
                            scannedLotEntity.barcode = lotEntity.barcode;
                            scannedLotEntity.GTIN = lotEntity.GTIN;
                            // Lots without a GTIN fall back to the barcode, so the GTIN field is
                            // never left empty here.
                            if (StringUtils.isEmpty(scannedLotEntity.GTIN)) {
                                scannedLotEntity.GTIN = scannedLotEntity.barcode;
                            }

                            scannedLotEntity.serial = lotEntity.serial;
                            // A capacity above one, for example 6, marks the lot as an aggregate;
                            // capacity 1 or 0 marks a single unit.
                            scannedLotEntity.aggregation = lotEntity.capacity > 1;

                            DocumentDetailDao documentDetailDao = new DocumentDetailDao();

                            // Finds the detail row inserted earlier in this same transaction with
                            // the same barcode; if there is none, idDetail keeps its default.
                            DocumentDetailEntity documentDetail = documentDetailDao.getEntityByBarcode(idDocument, scannedLotEntity.barcode);
                            if (documentDetail != null) {
                                scannedLotEntity.idDetail = documentDetail.id;
                            }
                            new ScannedLotDao().insert(scannedLotEntity);
                        }
                    }
                }
                else if (onCreateDocumentListener != null) {
                    onCreateDocumentListener.onError(App.instance.getString(R.string.alert_order_not_found_need_download_data));
                    result = false;
                }
            }

            // The transaction is committed whenever nothing threw; result only decides the
            // returned flag and whether onSuccess runs.
            db.setTransactionSuccessful();
            success = result;
        } catch (Exception e) {
            if (onCreateDocumentListener != null) {
                onCreateDocumentListener.onError(e.toString());
            }
            else if (this.logger != null) {
                this.logger.error(e.toString());
                DialogExtentions.error(this, R.string.warning, e.getMessage(), null);
            }
        } finally {
            db.endTransaction();
        }

        // onSuccess runs after endTransaction, so listeners see committed data.
        if (success && onCreateDocumentListener != null) {
            onCreateDocumentListener.onSuccess();
        }

        return success;
    }

    /**
     * Edit mode: shows the stored number and comment, locks the operation, hides the order
     * controls and selects the stored analytics. It runs from the spinner listener after the slot
     * adapters exist, so the positions can be found.
     */
    private void loadData() {
        setTitle(R.string.document_editing);
        binding.documentNumber.setText(mDocumentEntity.number);
        binding.documentComment.setText(mDocumentEntity.comment);

        binding.spinnerVop.setEnabled(false);


        View buttons = findViewById(R.id.layout_order_buttons);
        if (buttons != null) {
            buttons.setVisibility(View.GONE);
        }
        View layoutOrderList = findViewById(R.id.layout_order_list);
        if (layoutOrderList != null) {
            layoutOrderList.setVisibility(View.GONE);
        }

        for (int i = 1; i <= 3; i++) {
            if (mSpinnerAna[i] == null) {
                continue;
            }
            AnaEntity entityAna = mDocumentEntity.ana[i];
            if (entityAna != null && mAdapterAna[i] != null) {
                // getPosition returns null when the stored analytic is not in the slot's list, and
                // the selection is then left unchanged.
                Integer position = mAdapterAna[i].getPosition(entityAna.idAna);
                if (position != null) {
                    mSpinnerAna[i].setSelection(position);
                }
            }
            mSpinnerAna[i].setEnabled(false);
        }
    }

    /**
     * Joins order numbers with commas in the order they were added, for example "A1" and "B2"
     * become "A1,B2"; with no orders it returns null, which callers treat as no orders.
     */
    private String orders() {
        return this.orderEntities != null && !this.orderEntities.isEmpty() ?
                this.orderEntities.stream().map(o -> o.number).collect(Collectors.joining(","))
                : null;
    }

    private void updateLoadUnitList() {

        // Operations that do not control load units leave loadUnits untouched and the scan button
        // as it was.
        if (!this.mVopEntity.preferences.controlUnitLoad) {
            return;
        }

        if (loadUnits != null) {
            // Rebuilding starts every unit as unscanned and unconfirmed, so scan marks returned
            // earlier are dropped whenever the order set changes.
            loadUnits.clear();
        }
        else {
            loadUnits = new ArrayList<>();
        }

        String orders = orders();
        if (orders != null) {
            List<UnitLoadEntity> unitLoadEntities = new UnitLoadDao().getEntitiesByOrders(orders, "code");
            if (unitLoadEntities != null) {
                // Units without a barcode cannot be scanned, so they are left out of the list.
                unitLoadEntities.removeIf(o -> TextUtils.isEmpty(o.getBarcodeUnit()));
                for (UnitLoadEntity unitLoadEntity : unitLoadEntities) {
                    loadUnits.add(new ItemLoadUnit(unitLoadEntity.getBarcodeUnit(), unitLoadEntity.getCodeUnit(), false, false, null));
                }
            }
            if (Preferences.isGippo()) {
                if (loadUnits != null && !loadUnits.isEmpty()) {
                    if (checkMissingContainers(orders)) {
                        // Null rather than empty: checkDocument then skips all load-unit checks
                        // and createDocument skips the Gippo quantity prefill, so the order is
                        // accepted line by line.
                        loadUnits = null;
                        DialogExtentions.alert(this, "В заказе есть товары без контейнера. Данный заказ необходимо принимать сплошным методом");
                    }
                }
            }
        }

        // The scan button is shown only when at least one scannable unit exists.
        binding.buttonScanLoadUnit.setVisibility(loadUnits != null && !loadUnits.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the validation chain and hands a ready entity to the listener only when every check
     * passes. Any failing check shows a dialog and returns. A question the user accepts sets a
     * mark, either the spinner tag_confirm or confirmedLoadUnit, and calls okDocument again, so
     * the whole chain reruns and passes that step.
     */
    public void checkDocument(DocumentActivity.OnCheckDocumentListener onCheckDocumentListener) {

        DocumentEntity documentEntity = new DocumentEntity();

        if (mVopEntity == null) {
            DialogExtentions.alert(this, R.string.alert_empty_operation);
            return;
        }

        String documentNumber = binding.documentNumber.getText().toString();
        if (StringUtils.isBlank(documentNumber)) {
            DialogExtentions.alert(this, R.string.alert_empty_number);
            return;
        }

        if (binding.switchTeamWork.getVisibility() == View.VISIBLE && binding.switchTeamWork.isChecked()) {
            documentEntity.teamWork = 1;
        }

        // A new document for an order-based operation needs at least one linked order; edit mode
        // skips this because the orders are already stored.
        if (mDocumentEntity == null && mVopEntity.preferences.isOrder && orderEntities.isEmpty()) {
            DialogExtentions.alert(this, R.string.alert_no_order);
            return;
        }

        // Each visible analytic slot must have a value, or the user must confirm leaving it empty;
        // the "---" entry has a null key, so picking it counts as empty.
        for (int i = 1; i <= 3; i++) {
            Object confirmValue = mSpinnerAna[i].getTag(R.id.tag_confirm);
            if (mSpinnerAna[i].getVisibility() == View.VISIBLE) {
                SimpleEntity selectedItem = (SimpleEntity)mSpinnerAna[i].getSelectedItem();
                if ((selectedItem == null || selectedItem.key == null) && confirmValue == null) {
                    String stringError = String.format(getResources().getString(R.string.confirm_empty_analitic), new HtmlBuilder(mTextAna[i].getText().toString()).bold().quotes().toString());

                    SearchableSpinner mSpinner = mSpinnerAna[i];
                    DialogExtentions.question(this, R.string.warning, stringError, dialogQuestion -> {
                        // The confirmation is kept on the spinner itself, so only this slot is
                        // excused on the rerun and the other slots are still checked.
                        mSpinner.setTag(R.id.tag_confirm, Integer.valueOf(1));
                        okDocument();
                    });

                    return;
                }
                else {
                    if (selectedItem != null) {
                        AnaDao anaDao = new AnaDao();
                        // The stored analytic is read back from the database by key; hidden slots
                        // leave ana[i] unset.
                        documentEntity.ana[i] = anaDao.getEntityByAna(selectedItem.key);
                    }
                }
            }
        }

        // Gippo always asks once, with stronger wording when not every unit is scanned. Best
        // Prices needs at least one confirmed unit and offers no way past this. Other setups ask
        // only when some unit is still unscanned.
        if (mVopEntity.preferences.controlUnitLoad) {
            if (loadUnits != null && !loadUnits.isEmpty()) {
                long countScanned = loadUnits.stream().filter(i -> i.scanned).count();
                if (Preferences.isGippo()) {
                    if (!confirmedLoadUnit) {
                        String message = "Приемка будет произведена с количеством, соответствующим заказу.<br><br>Продолжить?";
                        if (countScanned != loadUnits.size()) {
                            message = "Не все контейнеры подтверждены!<br><br>Продолжить?";
                        }
                        DialogExtentions.question(this, R.string.warning, message, dialogQuestion -> {
                            confirmedLoadUnit = true;
                            okDocument();
                        });
                        return;
                    }
                }
                else if (Preferences.isBestPrices()) {
                    long countConfirmed = loadUnits.stream().filter(i -> i.confirmed).count();
                    if (countConfirmed == 0) {
                        DialogExtentions.error(this, R.string.warning, R.string.need_to_scan_unitload, null);
                        return;
                    }
                }
                else if (countScanned != loadUnits.size()) {
                    if (!confirmedLoadUnit) {
                        DialogExtentions.questionError(this, R.string.warning, "Не все грузовые единицы подтверждены!<br><br>Продолжить?", dialogQuestion -> {
                            confirmedLoadUnit = true;
                            okDocument();
                        });
                        return;
                    }
                }
            }
        }

        String orders = orders();

        // In edit mode only the number and comment change; the analytics and team-work flag
        // collected above are discarded in favour of the stored entity.
        if (mDocumentEntity != null) {
            mDocumentEntity.number = documentNumber;
            mDocumentEntity.comment = binding.documentComment.getText().toString();
            documentEntity = mDocumentEntity;
        }
        else {
            documentEntity.uuid = UUID.randomUUID().toString();
            documentEntity.date = new Date();
            documentEntity.idVop = mVopEntity.idVop;
            documentEntity.vop = mVopEntity;
            documentEntity.number = documentNumber;
            documentEntity.comment = binding.documentComment.getText().toString();
            documentEntity.numberOrders = orders;

            OrderDao orderDao = new OrderDao();
            // Label count and categories come from the order entity returned for the joined
            // numbers, and are left unset when none is found.
            OrderEntity orderEntity = orderDao.getEntityByNumbers(documentEntity.numberOrders);
            if (orderEntity != null) {
                documentEntity.labelCount = orderEntity.labelCount;
                documentEntity.categories = orderEntity.categories;
            }
        }

        if (onCheckDocumentListener != null) {
            onCheckDocumentListener.onCheckDocument(documentEntity);
        }
    }

    /**
     * Edit mode updates the row and closes on success. For a new document with online exchange on,
     * order status 1 is sent first when that option is set and orders exist. Otherwise, when team
     * work is switched on, the document is first created through TeamWork. In both cases local
     * creation runs only in the callback. Otherwise it is created locally at once.
     */
    void okDocument() {
        checkDocument(documentEntity -> {
            if (mDocumentEntity != null) {
                boolean success = saveDocument(documentEntity);
                if (success) {
                    finish();
                }
                return;
            }

            if (Preferences.online.enable) {
                LsfObmen lsfObmen = new LsfObmen(this);
                // Sending order status wins over team work: when both apply, only the status is
                // sent before the local save.
                if (Preferences.online.sendOrderStatus && !orderEntities.isEmpty()) {
                    String vop = mVopEntity.idVop;
                    String orders = orders();
                    ContentValues values = new ContentValues();
                    values.put("vop", vop);
                    values.put("status", 1);
                    values.put("orders", orders);
                    lsfObmen.sendOrderStatus(values, () -> createDocumentAndFinish(documentEntity));
                    return;
                }
                else if (binding.switchTeamWork.getVisibility() == View.VISIBLE && binding.switchTeamWork.isChecked()) {
                    TeamWork teamWork = new TeamWork(this);
                    // A server error is shown and nothing is saved locally, so the user can retry
                    // with OK.
                    teamWork.createDocument(documentEntity, new TeamWorkExecutor.OnTeamWorkListener() {
                        @Override
                        public void onError(String fullError, String shortError) {
                            DialogExtentions.error(DocumentActivity.this, R.string.warning, fullError, null);
                        }

                        @Override
                        public void onSuccess(ByteArrayOutputStream jsonBinaryData) {
                            createDocumentAndFinish(documentEntity);
                        }
                    });
                    return;
                }
            }

            createDocumentAndFinish(documentEntity);
        });
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        // resultCode is not checked; any result that carries data is used.
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 1: {
                // Request 1 returns selected order numbers and a supplier id; the first order
                // number becomes the document number except for Santa and Sosedi.
                ArrayList<String> arr = data.getStringArrayListExtra("arr");
                addOrders(arr);
                if (arr != null && !arr.isEmpty()) {
                    if (!Preferences.isSanta() && !Preferences.isSosedi()) {
                        binding.documentNumber.setText(arr.get(0));
                    }
                }
                String idAna = data.getStringExtra("supplier");
                AnaDao anaDao = new AnaDao();
                AnaEntity anaEntity = anaDao.getEntityByAna(idAna);
                // Selects the supplier in the slot bound to the supplier analytic kind; a missing
                // or empty id leaves the spinners unchanged.
                setSpinnerAnaSupplier(anaEntity);
                break;
            }
            case 2: {
                // Request 2 replaces the list with the one returned from the scan screen, carrying
                // its scanned and confirmed marks.
                this.loadUnits = data.getParcelableArrayListExtra("items");
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonOrderSelect) {
            SimpleEntity selectedItemVop =(SimpleEntity) binding.spinnerVop.getSelectedItem();
            if (selectedItemVop != null) {
                String idVop = selectedItemVop.key;
                String idAna = "";

                // Finds the visible slot bound to the supplier analytic kind; the loop does not
                // stop, so the last matching slot wins, and idAna stays "" when none matches.
                for (int i = 1; i <= 3; i++) {
                    if (mSpinnerAna[i].getVisibility() == View.VISIBLE &&
                            mSpinnerAna[i].getProperty("van", "").toString().equalsIgnoreCase(Preferences.general.supplierVan)) {
                        SimpleEntity selectedItemAna = (SimpleEntity) mSpinnerAna[i].getSelectedItem();
                        if (selectedItemAna != null) {
                            idAna = selectedItemAna.key;
                        }
                    }
                }

                Intent intent = new Intent(this, OrderListActivity.class);
                intent.putExtra("supplier", idAna);
                intent.putExtra("vop", idVop);
                startActivityForResult(intent, 1);
            }
        }
        else if (id == R.id.buttonOrderSearch) {
            // Blank input is ignored and surrounding whitespace is stripped; an unknown number
            // shows an alert and keeps the dialog flow, while a known one is linked and sets the
            // number and supplier.
            this.dialogScanOrder = DialogExtentions.dialogWithOrderScan(this, (dialogK, data) -> {
                if (StringUtils.isBlank(data)) {
                    return;
                }
                else {
                    String orderNumber = StringUtils.strip(data);
                    OrderDao orderDao = new OrderDao();
                    OrderEntity orderEntity = orderDao.getEntityByNumber(orderNumber);
                    if (orderEntity == null) {
                        DialogExtentions.alert(this, R.string.alert_order_not_found);
                        return;
                    }
                    addOrder(orderEntity);
                    if (!Preferences.isSanta() && !Preferences.isSosedi()) {
                        binding.documentNumber.setText(orderNumber);
                    }
                    setSpinnerAnaSupplier(orderEntity.supplier);
                }
            });
            // A camera key opens the camera scanner; returning false leaves the key for normal
            // dialog handling.
            dialogScanOrder.setOnKeyListener((dialog, keyCode, event) -> {
                if (Functions.isCameraKeyCode(keyCode, event.getAction())) {
                    openCamera(this, null);
                }

                return false;
            });
        }
        else if (id == R.id.buttonScanLoadUnit) {
            // The scan screen gets the current units and the joined order numbers, and its result
            // comes back as request 2.
            if (loadUnits != null && !loadUnits.isEmpty()) {
                Intent intent = new Intent(this, LoadUnitScanListActivity.class);
                intent.putParcelableArrayListExtra("items", loadUnits);
                intent.putExtra("orderNumbers", orders());
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        binding = ActivityDocumentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        super.onCreate(savedInstanceState);

        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.new_document);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when the extras lack "id", and that value is passed to the lookup
            // as it is.
            long idDocument = extras.getLong("id");

            DocumentDao documentDao = new DocumentDao();
            mDocumentEntity = documentDao.getEntityById(idDocument);
        }

        mVanEntities = new VanDao().getSimpleList("naim");
        SimpleArrayList vopEntities = new VopDao().getSimpleList("naim");

        binding.switchTeamWork.setVisibility(View.GONE);
        binding.buttonOrderSelect.setOnClickListener(this);
        binding.buttonOrderSearch.setOnClickListener(this);
        binding.buttonScanLoadUnit.setOnClickListener(this);

        mTextAna = new TextView[]{null, binding.labelAna1, binding.labelAna2, binding.labelAna3};
        mSpinnerAna = new SearchableSpinner[]{null, binding.spinnerAna1, binding.spinnerAna2, binding.spinnerAna3};

        binding.spinnerVop.setTitle(this.getResources().getString(R.string.hint_select_operation));
        binding.spinnerVop.setPositiveButtonText(this.getResources().getString(R.string.cancel));

        mAdapterVop = null;
        if (vopEntities != null) {
            mAdapterVop = new SimpleListAdapter(this, android.R.layout.simple_list_item_1, vopEntities);
            mAdapterVop.setKeyVisibility(true);
        }
        binding.spinnerVop.setAdapter(mAdapterVop);

        // The configured default operation is preselected, which fires the listener below and sets
        // up the slots.
        if (mAdapterVop != null && !mAdapterVop.isEmpty()) {
            Integer position = null;
            if (!Preferences.general.defaultDocumentVop.isEmpty()) {
                position = mAdapterVop.getPosition(Preferences.general.defaultDocumentVop);
            }
            if (position != null) {
                binding.spinnerVop.setSelection(position);
            }
        }

        binding.switchTeamWork.setVisibility(View.GONE);
        for (int i = 1; i <= 3; i++) {
            mSpinnerAna[i].setVisibility(View.GONE);
            mTextAna[i].setVisibility(View.GONE);
        }

        binding.layoutOrder.setVisibility(View.GONE);

        // Each selection resets all analytic slots and the order section, then rebuilds them from
        // the operation's van entries. After that it loads edit data, generates a number or
        // focuses the number field.
        binding.spinnerVop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                binding.switchTeamWork.setVisibility(View.GONE);
                int position = binding.spinnerVop.getSelectedItemPos();
                for (int i1 = 1; i1 <= 3; i1++) {
                    mSpinnerAna[i1].setProperty("van", "");
                    mSpinnerAna[i1].setAdapter(null);
                    mSpinnerAna[i1].setVisibility(View.GONE);
                    mTextAna[i1].setVisibility(View.GONE);
                }
                binding.layoutOrder.setVisibility(View.GONE);

                if (position == -1) {
                    return;
                }
                SimpleEntity selectedItem = (SimpleEntity)mAdapterVop.getItem(position);
                if (selectedItem == null) {
                    return;
                }
                VopDao vopDao = new VopDao();
                mVopEntity = vopDao.getEntityByVop(selectedItem.key);
                if (mVopEntity != null) {
                    // Team work is forced on and locked, so an operation that allows it always
                    // uses it for new documents.
                    if (mVopEntity.preferences.allowTeamWork) {
                        binding.switchTeamWork.setVisibility(View.VISIBLE);
                        binding.switchTeamWork.setChecked(true);
                        binding.switchTeamWork.setClickable(false);
                        binding.switchTeamWork.setFocusable(false);
                    }
                    // Forcing isOrder on the loaded entity makes this operation need orders and
                    // shows the order section.
                    if (mVopEntity.preferences.noGroupItemOrder) {
                        mVopEntity.preferences.isOrder = true;
                    }
                    binding.documentNumber.setEnabled(!mVopEntity.preferences.banEditDocumentNumber);
                    for (int i1 = 1; i1 <= 3; i1++) {
                        VanEntity vanEntity = mVopEntity.van[i1];
                        if (vanEntity == null) {
                            continue;
                        }
                        SimpleEntity selectedVan = mVanEntities.get(vanEntity.idVan);
                        // A slot whose analytic kind has no entry in mVanEntities stays hidden.
                        if (selectedVan != null) {
                            mTextAna[i1].setText(selectedVan.value);
                            mSpinnerAna[i1].setTitle(selectedVan.value);
                            mSpinnerAna[i1].setProperty("van", selectedVan.key);
                            mTextAna[i1].setVisibility(View.VISIBLE);
                            mSpinnerAna[i1].setVisibility(View.VISIBLE);
                            SimpleArrayList anaEntities;
                            // For order operations the supplier slot lists only suppliers that
                            // have orders, instead of every analytic of that kind.
                            if (mVopEntity.preferences.isOrder && vanEntity.idVan.equalsIgnoreCase(Preferences.general.supplierVan)) {
                                OrderDao orderDao = new OrderDao();
                                anaEntities = orderDao.getSuppliersSimpleList(vanEntity.idVan);
                            }
                            else {
                                AnaDao anaDao = new AnaDao();
                                anaEntities = anaDao.getSimpleListByVan(vanEntity.idVan, "naim");
                            }
                            mAdapterAna[i1] = null;
                            if (anaEntities != null) {
                                // The "---" entry with a null key at position 0 lets the user
                                // leave a slot empty.
                                anaEntities.add(0, new SimpleEntity(null, "---"));
                                mAdapterAna[i1] = new SimpleListAdapter(DocumentActivity.this, android.R.layout.simple_list_item_1, anaEntities);
                            }
                            mSpinnerAna[i1].setAdapter(mAdapterAna[i1]);
                        }
                    }
                    if (mVopEntity.preferences.isOrder) {
                        binding.layoutOrder.setVisibility(View.VISIBLE);
                    }
                }
                if (mDocumentEntity != null) {
                    loadData();
                }
                else if (Preferences.general.generateDocumentNumber){
                    // Each operation change on a new document draws a fresh number, which advances
                    // the saved daily counter again.
                    binding.documentNumber.setText(getNextDocumentNumber(mVopEntity));
                }
                else {
                    binding.documentNumber.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Selecting the stored operation fires the listener, which builds the slots and then calls
        // loadData; if the operation is not in the list, loadData does not run.
        if (mDocumentEntity != null) {
            Integer position = mAdapterVop.getPosition(mDocumentEntity.vop.idVop);
            if (position != null) {
                binding.spinnerVop.setSelection(position);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the OK action, which onOptionsItemSelected routes to okDocument.
        createOkButton(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            okDocument();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the order dialog is open, the barcode is typed into its focused field and the positive
     * button is pressed, so one scan links an order; otherwise the barcode becomes the document
     * number.
     */
    @Override
    public void onScanner(ScannerData scannerData) {
        if (this.dialogScanOrder != null && this.dialogScanOrder.isShowing()) {
            View view = this.dialogScanOrder.getCurrentFocus();
            if (view instanceof EditText) {
                EditText editText = (EditText)view;
                editText.setText(scannerData.barcode);
            }
            Button button = this.dialogScanOrder.getButton(DialogInterface.BUTTON_POSITIVE);
            button.performClick();
        }
        else {
            binding.documentNumber.setText(scannerData.barcode);
        }
    }

    /**
     * Edit mode only: updates the row with mDocumentEntity's id; any exception is logged, shown
     * and turned into false.
     */
    public boolean saveDocument(DocumentEntity entity) {
        boolean success = false;
        try {
            DocumentDao documentDao = new DocumentDao();
            documentDao.update(entity, mDocumentEntity.id);
            success = true;
        } catch (Exception e) {
            logger.error(e.toString());
            DialogExtentions.error(this, R.string.warning, e.getMessage(), null);
        }
        return success;
    }

    /**
     * Selects the analytic in the first visible slot bound to the supplier analytic kind. The
     * search stops at the first such slot with an adapter, even when the id is not in its list.
     */
    public void setSpinnerAnaSupplier(AnaEntity anaEntity) {
        if (anaEntity == null) {
            return;
        }
        if (TextUtils.isEmpty(anaEntity.idAna)) {
            return;
        }
        for (int i = 1; i <= 3; i++) {
            if (mSpinnerAna[i].getVisibility() == View.VISIBLE &&
                mSpinnerAna[i].getProperty("van", "").toString().equalsIgnoreCase(Preferences.general.supplierVan)) {
                if (mAdapterAna[i] != null) {
                    Integer position = mAdapterAna[i].getPosition(anaEntity.idAna);
                    if (position != null) {
                        mSpinnerAna[i].setSelection(position);
                    }
                    break;
                }
            }
        }
    }

    /**
     * createDocument calls onSuccess only after the commit, and onError with a message when order
     * details are missing or an exception occurs.
     */
    public interface OnCreateDocumentListener {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Called only when checkDocument's checks all pass, with the entity to save: the stored one in
     * edit mode, otherwise a newly built one.
     */
    public interface OnCheckDocumentListener {
        void onCheckDocument(DocumentEntity documentEntity);
    }
}
