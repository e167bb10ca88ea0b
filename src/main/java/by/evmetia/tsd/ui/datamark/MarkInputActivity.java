/*
 * Screen for collecting Data Matrix marks for one document line. It loads earlier marks from a
 * JSON string in the launching intent, adds codes that are scanned or typed by hand, and returns
 * the updated list as JSON in the result intent. A new code is rejected if it is already in the
 * list or already in the document. Otherwise it may be checked online through the ez or a1
 * service, and it is then added with a status taken from the local lot table. The adapter's list
 * is the shared state: scans, deletions and quantity edits all change it, then refreshHeader
 * recomputes the total and the list view is told to redraw. onCreate has to read the extras before
 * onRefreshData builds the adapter, because refreshHeader reads both mAdapter and mQuantity.
 */
package by.evmetia.tsd.ui.datamark;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import by.ellazo.marking.ez.api.model.ErrorResponse;
import by.ellazo.marking.ez.api.model.Lot;
import by.ellazo.marking.ez.api.model.LotsRequest;
import by.ellazo.marking.ez.api.model.LotsResponse;
import by.brivenor.HtmlBuilder;
import by.brivenor.extentions.NumberExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.LotDao;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.LotBaseEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.marking.ez.LotsApi;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkInputActivity extends ListActivity {


    /**
     * Goods barcode of the document line. It is used only to look up the goods record that the
     * online lot dialog displays.
     */
    private String mBarcode;
    /**
     * Used only as the right-hand figure of the "counted / expected" header.
     */
    private Double mQuantity;//количество в документе
    private String mNaim;// наименование
    private Long mIdDocumentDetails; //код строки документа
    /**
     * Read from the extra "mark" and parsed in onRefreshData as an array of objects with the keys
     * id, quantity and an optional status.
     */
    private String mMarkJson;//список скс в  Json
    private DocumentEntity mCurrentDocument;//текущий документ

    private MarkInputAdapter mAdapter;

    /**
     * Last warning or error dialog shown. onScanner closes it before handling the next code, so
     * dialogs do not stack up.
     */
    private AlertDialog alertDialog = null;
    /**
     * Dialog showing online lot details. Confirming it is what passes the code on to the
     * validation listener.
     */
    public AlertDialog lotDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.activity_marking);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorOrange)));
        final Bundle params = getIntent().getExtras();
        // The launching intent must carry these extras; params is used without a null check.
        final Long idDocument = params.getLong("idDocument");
        mCurrentDocument = new DocumentDao().getEntityById(idDocument);
        mIdDocumentDetails = params.getLong("id");
        mBarcode = params.getString("barcode");
        mQuantity = params.getDouble("quantity");
        mNaim = params.getString("naim");
        // Defaults to an empty string, so onRefreshData starts with an empty list and skips
        // parsing.
        mMarkJson = params.getString("mark", "");
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        getListView().setChoiceMode(4);

        // Must run before refreshHeader, which sums over the adapter that this call creates.
        onRefreshData();
        refreshHeader();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Открытие камеры
     *
     * @param activity : {@link Activity}
     */
    @Override
    public boolean openCamera(Activity activity, Collection<String> format) {
        // A null format collection is replaced, so DATA_MATRIX can always be added to the formats
        // passed to the camera.
        if (format == null) format = new ArrayList<>();

        format.add("DATA_MATRIX");
        return super.openCamera(activity, format);
    }

    /**
     * Событие сканер данных
     *
     * @param data : {@link ScannerData}
     */
    @Override
    public void onScanner(ScannerData data) {

        // Если Data Matrix
        if (!data.type.DATAMATRIX)
            return;

        // Закрываем диалог
        if (alertDialog != null && alertDialog.isShowing()) {
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (b != null)
                b.performClick();
            else
                alertDialog.dismiss();
        }

        // Приходит код ScannerData
        final String code = data.barcode;

        // Case-insensitive duplicate check against marks already added on this screen. A repeat
        // shows a warning and stops.
        for (final Mark m : mAdapter.getList()) {
            if (m.getCode().equalsIgnoreCase(code)) {
                alertDialog = DialogExtentions.alert(this, R.string.warning, "Данная марка уже добавлена в документ!", null);
                return;
            }
        }

        // Second check, against marks already saved in the document itself.
        if (mCurrentDocument.existMark(code)) {
            alertDialog = DialogExtentions.alert(this, R.string.warning, "Данная марка уже добавлена в документ!", null);
            return;
        }

        // The goods record is only needed for display in the online lot dialog.
        final GoodsEntity goods = new GoodsDao().getEntityByBarcode(mBarcode);

        // The callback runs at once when online checking is off, otherwise after the user confirms
        // the lot dialog. The list is checked again inside the callback because it may have
        // changed since the scan. The status and note passed back are not stored; the row status
        // comes from getLotStatus.
        validateLotOnline(goods, data.barcode, (status, msg) -> {
            for (final Mark m : mAdapter.getList()) {
                if (m.getCode().equalsIgnoreCase(code)) {
                    alertDialog = DialogExtentions.alert(this, R.string.warning, "Данная марка уже добавлена в документ!", null);
                    return;
                }
            }
            // Статус марки в документе
            final int selected_status = getLotStatus(code, mIdDocumentDetails);
            // A new mark always starts with quantity 1. reqQuantity can change it later.
            mAdapter.getList().add(new Mark(code, 1, selected_status));
            refreshHeader();
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        });


    }

    /**
     * Set while an online lot request is pending, so that further scans return without sending a
     * request. The response callbacks of both services clear it.
     */
    private boolean stopScan = false;
    /**
     * Latest non-empty expiration date from an a1 lot dialog. It is returned as "expiration_date"
     * only if it was set.
     */
    private String expirationDate = null;

    /**
     * Online checking runs only when the document's operation type enables it and ez or a1 marking
     * is on. When both services are enabled, ez is used. Otherwise the listener is called straight
     * away with a null status and note.
     */
    private void validateLotOnline(final GoodsEntity goods, final String data, final OnValidLotListener listener) {

        if (mCurrentDocument.vop.preferences.onlineLotValidate
                && (Preferences.marking.ez.enabled || Preferences.marking.a1.enabled)) {
            if (Preferences.marking.ez.enabled) {
                // A scan that arrives during a pending request is dropped, not queued.
                if (stopScan) {
                    return;
                }
                stopScan = true;

                final LotsRequest lotsRequest = new LotsRequest();
                // The request carries exactly one code, so the first label in the reply is the one
                // that belongs to it.
                lotsRequest.getLabels()
                        .add(data);
                // Запрос на сервис в реальном времени

                final LotsApi lotsApi = new LotsApi(this, Preferences.marking.ez.login, Preferences.marking.ez.password);
                // The callback handles a LotsResponse or an ErrorResponse. Any other object only
                // clears stopScan.
                lotsApi.executeLotsInfo(lotsRequest, object -> {
                    if (object instanceof LotsResponse) {
                        final LotsResponse mLotsResponse = (LotsResponse) object;
                        final Lot lot = mLotsResponse.getLabels().get(0);
                        // The dialog's boolean tells whether the user accepted. Only then is the
                        // listener called, with the lot's status code and message if the service
                        // sent a status.
                        MarkInputActivity.this.lotDialog = DialogExtentions.dialogWithLotEz(MarkInputActivity.this, goods, lot, (dialog, which) -> {

                            Integer status = null;
                            String note = null;
                            if (lot.getStatus() != null) {
                                status = lot.getStatus().getCode();
                                note = lot.getStatus().getMessage();

                            }

                            if (which && listener != null)
                                listener.OnValid(status, note);
                        });
                    } else if (object instanceof ErrorResponse) {
                        final ErrorResponse response = (ErrorResponse) object;
                        alertDialog = DialogExtentions.alert(MarkInputActivity.this, R.string.lot_validation, response.toString(), null);
                    }

                    // Reset after either outcome, so the next scan can send a request even while
                    // the lot dialog is still open.
                    stopScan = false;
                });

            } else if (Preferences.marking.a1.enabled) {
                if (stopScan) {
                    return;
                }
                stopScan = true;

                // The a1 service uses its own request model: the code goes under codes, and the
                // call is authenticated with login, password and UID.
                final by.ellazo.marking.a1.api.model.LotsRequest lotsRequest = new by.ellazo.marking.a1.api.model.LotsRequest();
                lotsRequest.getCodes().add(data);

                new by.evmetia.tsd.marking.a1.LotsApi(MarkInputActivity.this
                        , Preferences.marking.a1.login
                        , Preferences.marking.a1.password
                        , Preferences.marking.a1.UID
                        , lotsRequest
                ).execute(object -> {

                    if (object instanceof by.ellazo.marking.a1.api.model.LotsResponse) {
                        final by.ellazo.marking.a1.api.model.LotsResponse response = (by.ellazo.marking.a1.api.model.LotsResponse) object;
                        final by.ellazo.marking.a1.api.model.Lot lot = response.getCodes().get(0);
                        // Unlike the ez path, a lot reported as not valid gets an error dialog and
                        // never reaches the listener.
                        if (lot.getValid()) {
                            lotDialog = DialogExtentions.dialogWithLotA1(MarkInputActivity.this, goods, lot, (DialogInterface dialog, boolean which) -> {

                                Integer status = null;
                                String note = null;
                                if (lot.getStatus() != null) {
                                    status = lot.getStatus().getCode();
                                    note = lot.getStatus().getNote();
                                }

                                // Saved only when the service sent a non-empty date, so an earlier
                                // value is kept otherwise. It is stored before the accept check,
                                // so it is kept even if the user declines.
                                String newExpirationDate = response.getCodes().get(0).getExpirationDate();
                                if (!StringUtils.isEmpty(newExpirationDate)) {
                                    expirationDate = newExpirationDate;
                                }

                                if (which && listener != null)
                                    listener.OnValid(status, note);
                            });
                        } else {
                            alertDialog = DialogExtentions.error(this, R.string.lot_validation, "Марка не подтверждена!");
                        }
                    } else if (object instanceof by.ellazo.marking.a1.api.model.ErrorResponse) {
                        final by.ellazo.marking.a1.api.model.ErrorResponse response = (by.ellazo.marking.a1.api.model.ErrorResponse) object;
                        alertDialog = DialogExtentions.alert(MarkInputActivity.this, R.string.lot_validation, response.toString(), null);
                    }
                    stopScan = false;
                });
            }
        } else {

            // With online checking off, the mark is accepted at once with no service status.
            if (listener != null)
                listener.OnValid(null, null);

        }
    }

    /**
     * Gives the colour status from the local lot table. It is 1 when the code is not found, and 2
     * when the document lists order numbers that do not contain the lot's document number.
     * Otherwise it is 0. Example: numberOrders "A12,B7" with documentNumber "C3" gives 2, while an
     * empty numberOrders gives 0 for any known lot.
     */
    private int getLotStatus(String lot, Long id) {

        int status;
        final LotBaseEntity lotBaseEntity = new LotDao().getEntityByIdLot(lot);
        // Not exist
        if (lotBaseEntity == null) {
            status = 1;
        }
        // Set order
        else if (!StringUtils.isEmpty(mCurrentDocument.numberOrders) && !mCurrentDocument.numberOrders.contains(lotBaseEntity.documentNumber)) {
            status = 2;
        }
        // Exist without order
        else {
            status = 0;
        }

        return status;

    }

    @Override
    public void onRefreshData() {
        // Rebuilds the list from mMarkJson, the JSON received at launch, not from the current
        // adapter contents.
        super.onRefreshData();
        mAdapter = new MarkInputAdapter(this);
        if (!TextUtils.isEmpty(mMarkJson)) {
            try {
                final JSONArray jsonArray = new JSONArray(mMarkJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Each element needs id and quantity. Quantity is read as a string and parsed,
                    // and this also accepts the numeric values that onOptionsItemSelected writes,
                    // because getString coerces them.
                    String code = jsonObject.getString("id");
                    String count = jsonObject.getString("quantity");
                    // Status is optional and defaults to 0.
                    int status = jsonObject.optInt("status", 0);
                    mAdapter.getList().add(new Mark(code, Integer.valueOf(count), status));
                }
            } catch (JSONException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        getListView().setAdapter(mAdapter);

        // The adapter reports a row position whenever that row's quantity field is touched.
        mAdapter.setOnReqMarkQuantityListener((pos) -> reqQuantity(pos));
    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode actionMode, android.view.Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.delete, menu);
        return super.onCreateActionMode(actionMode, menu);
    }

    @Override
    public boolean onActionItemClicked(android.view.ActionMode actionMode, android.view.MenuItem item) {
        // Only the first checked position is used for deletion.
        final int selected_id = (int) getListView().getCheckedPositions().get(0);

        if (item.getItemId() == R.id.action_delete) {
            DialogExtentions.question(this, R.string.deletion, R.string.question_delete_mark, dialog -> {

                // Removed by int index, and only after the user confirms the question dialog.
                mAdapter.getList().remove(selected_id);

                refreshHeader();
                ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();

                dialog.cancel();

            });
        }

        return super.onActionItemClicked(actionMode, item);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add, menu);
        createOkButton(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_ok) {
            final JSONArray jsonArray = new JSONArray();
            // Writes the same keys that onRefreshData reads, so the caller can pass the string
            // back in as "mark" later.
            for (Mark mark : mAdapter.list) {
                try {
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", mark.getCode());
                    jsonObject.put("quantity", mark.getQuantity());
                    jsonObject.put("status", mark.getStatus());
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String mark;

            // An empty list is returned as an empty string, which onRefreshData also treats as no
            // marks.
            if (jsonArray.length() > 0) {
                mark = jsonArray.toString();
            } else {
                mark = "";
            }
            Intent intent = new Intent();
            intent.putExtra("mark", mark);
            if (expirationDate != null) {
                intent.putExtra("expiration_date", expirationDate);
            }
            setResult(RESULT_OK, intent);
            finish();

        } else if (id == R.id.action_add) {
            // Hand-typed codes go through the same onScanner path as scans. The Data Matrix flag
            // is set so the type check passes.
            DialogExtentions.dialogWithInputMark(this, (d, barcode) -> {
                if (!TextUtils.isEmpty(barcode)) {
                    final ScannerData scannerData = new ScannerData(barcode);
                    scannerData.type.DATAMATRIX = true;
                    onScanner(scannerData);
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once a code has passed online validation or skipped it, with the service's status and
     * note, or with nulls.
     */
    public interface OnValidLotListener {
        void OnValid(Integer status, String note);
    }

    /**
     * Opens a count dialog filled with the row's current quantity. A non-empty answer is parsed as
     * an int and replaces that quantity, then the header total is refreshed. An empty answer
     * leaves the row unchanged.
     */
    private void reqQuantity(int i) {
        final int quantity = Mark.quantityOf((Mark) getListView().getAdapter().getItem(i));
        DialogExtentions.dialogWithInputCount(this, null, R.string.enter_count_mark, quantity, (dialog, s) -> {
            if (TextUtils.isEmpty(s))
                return;

            mAdapter.getList().get(i).setQuantity(Integer.valueOf(s));
            refreshHeader();
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        });
    }

    /**
     * Sums the quantities of all marks and shows the line name above "sum / expected". Example:
     * marks with quantities 1, 1 and 3 on a line expecting 5 give " 5 / " followed by 5 as
     * formatted by formatQuantity.
     */
    private void refreshHeader() {

        int quantity = 0;

        for (Mark m : mAdapter.list)
            quantity += Mark.quantityOf(m);

        TextView header = findViewById(R.id.label1_1);
        header.setVisibility(View.VISIBLE);

        String qty_str = String.format(" %d / %s", quantity, NumberExtentionsKt.formatQuantity(mQuantity.doubleValue()));
        header.setText(new HtmlBuilder()
                .append(mNaim.toUpperCase()).color("#303F9F")
                .big().newLine()
                .append(getString(R.string.quantity))
                .append(new HtmlBuilder(qty_str).big().big().italic().color("#000000"))
                .newLine()
                .toSpanned()
        );
    }

    /**
     * One code with its count and colour status. The code and status are fixed once the mark is
     * created; only the quantity can change, through setQuantity.
     */
    public static class Mark {
        static String codeOf(Mark mark) {
            return mark.code;
        }

        static int quantityOf(Mark mark) {
            return mark.quantity;
        }

        private String code;
        private int quantity;
        private int status;

        public Mark(String code, int quantity, int status) {
            this.code = code;
            this.quantity = quantity;
            this.status = status;
        }

        public String getCode() {
            return code;
        }

        public int getQuantity() {
            return quantity;
        }

        public int getStatus() {
            return status;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }
    }


}
