/*
 * Scans marking codes (lots) for a document held in Preferences, either one lot at a time or box
 * by box, and keeps each scanned lot as a ScannedLotEntity row through ScannedLotDao. Every scan
 * goes through onScanner, which sets the current product (idBarcode, goodsEntity,
 * documentDetailEntity) and the current box level (idParent), then reloads the list with
 * updateLotList and toggles a lot's acceptance with updateLotStatus. In mode 1, entering a box
 * starts a DB transaction. The box-menu actions mark it successful, and back() always ends it.
 * back() also climbs one box level, or, at top level, writes accepted quantities into the document
 * detail rows and closes the screen. A trust-accept button appears once the accepted count reaches
 * the product's trustAcceptPercent of the expected quantity or box capacity.
 */
package by.evmetia.tsd.ui.marking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import by.ellazo.marking.a1.api.model.Lot;
import by.ellazo.marking.ez.api.model.ErrorResponse;
import by.ellazo.marking.ez.api.model.LotsRequest;
import by.ellazo.marking.ez.api.model.LotsResponse;
import by.brivenor.extentions.DateExtentions;
import by.norletro.Lots;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.LotDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.LotEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;
import by.evmetia.tsd.databinding.ActivityMarkingBinding;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.Voices;
import by.evmetia.tsd.global.interfaces.OnDotsMenuClickListener;
import by.evmetia.tsd.marking.ez.LotsApi;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.obmen.lsfusion.ItemInfoExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MarkingActivity extends BaseActivity {

    /**
     * Called once a scanned code has passed, or skipped, online validation. All three arguments
     * are null when validation is off. The ez service path passes a status but no Lot, because Lot
     * here is the A1 model type.
     */
    public interface OnValidLotListener {
        void OnValid(Integer lotStatus, String lotStatusMessage, Lot lot);
    }

    private ActivityMarkingBinding binding;
    private DocumentEntity documentEntity;
    private GoodsEntity goodsEntity;
    /**
     * idLot of the box whose contents are listed; null means the top level of the document. back()
     * replaces it with that box's own idParent.
     */
    private String idParent;
    private DocumentDetailEntity documentDetailEntity;
    /**
     * Product barcode of the lots being worked on. It comes from the intent, from an already
     * scanned lot, or from the GTIN of the first new lot.
     */
    private String idBarcode;
    /**
     * Set whenever a lot is accepted, added, cancelled or deleted. back() writes quantities only
     * when it is true, and onBackPressed refuses to leave an open box while it is true.
     */
    private boolean hasChanges = false;
    /**
     * Set by a non-box trust accept, so that back() does not overwrite the detail quantity with
     * the summed accepted count.
     */
    private boolean isTrusted = false;
    /**
     * Read from the intent extra "mode". The value 1 selects the box verification flow; any other
     * value selects per-lot scanning.
     */
    private int MARKING_MODE = 0;
    /**
     * True from opening a box in mode 1 until back() runs. While true, a DB transaction is open
     * and the box menu button is shown.
     */
    private boolean inBOX = false;
    /**
     * Rows currently listed. updateLotList replaces the list on every refresh.
     */
    private List<ScannedLotEntity> data = new ArrayList<>();
    private ScannedLotAdapter adapter;
    /**
     * The dialogs are kept so that onScanner can see whether one is open and react to the next
     * scan accordingly.
     */
    public AlertDialog questionDialog = null;
    public AlertDialog alertDialog = null;
    public AlertDialog lotDialog = null;
    public AlertDialog boxScanDialog = null;
    /**
     * Lets only one online validation request run at a time. It is set before the request and
     * cleared in the response callback.
     */
    private boolean stopScanner = false;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        binding = ActivityMarkingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        super.onCreate(savedInstanceState);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.activity_marking);

        binding.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        View emptyView = findViewById(android.R.id.empty);
        if (emptyView != null) {
            binding.listView.setEmptyView(emptyView);
        }

        // documentEntity must already be set in Preferences: it is dereferenced here and in most
        // methods without a null check.
        documentEntity = Preferences.documentEntity;
        binding.buttonTrustAccept.setVisibility(View.GONE);
        binding.buttonTrustAccept.setOnClickListener(v -> {
            onTrustAccept(true);
        });
        // The create-box button depends on the document operation's allowCreateBox setting.
        binding.buttonCreateBox.setVisibility(documentEntity.vop.preferences.allowCreateBox ? View.VISIBLE : View.GONE);
        binding.buttonCreateBox.setOnClickListener(v -> {
            // While this dialog is showing, the next scan is routed by onScanner to createNewBox
            // instead of being read as a lot.
            boxScanDialog = DialogExtentions.dialogWithScanInvitation(this, "Сканируйте код короба", true);
        });

        binding.fabMenuBox.setVisibility(View.GONE);
        // Box actions. Their trigger button is shown only in box mode, by enableBoxMode.
        PopupMenu menu = new PopupMenu(this, binding.fabMenuBox, Gravity.CENTER);
        menu.getMenuInflater().inflate(R.menu.menu_marking_box, menu.getMenu());
        binding.fabMenuBox.setOnClickListener(v -> {
            menu.show();
        });
        menu.setOnMenuItemClickListener(item -> {
            DialogExtentions.OnClickListener listener;
            int titleId, messageId;
            // In mode 1, onTrustAccept asks for confirmation and then accepts the whole current
            // box.
            if (item.getItemId() == R.id.action_verified_box) {
                onTrustAccept(false);
                return false;
            } else if (item.getItemId() == R.id.action_close_box_with_errors) {
                titleId = R.string.alert;
                messageId = R.string.question_close_box_with_errors;
                listener = (d) -> {
                    ScannedLotEntity lot = new ScannedLotDao().getEntityByIdLot(idParent);
                    lot.reset(true);
                    lot.status = 3;
                    new ScannedLotDao().update(lot, lot.id);
                    if (DB.inTransaction()) {
                        DB.setTransactionSuccessful();
                    }
                    hasChanges = true;
                    back();
                };
            } else if (item.getItemId() == R.id.action_cancel_verification_box) {
                titleId = R.string.alert;
                messageId = R.string.question_cancel_lot;
                // Cancelling does not mark the open transaction successful. back() then ends it,
                // and hasChanges is cleared so a later back press is not blocked.
                listener = (d) -> {
                    hasChanges = false;
                    back();
                };
            } else {
                return false;
            }
            questionDialog = DialogExtentions.question(this, titleId, messageId, listener);
            return false;
        });


        // Intent extras: mode, an optional product barcode, and an optional scan result from the
        // calling screen.
        Intent data = getIntent();
        MARKING_MODE = data.getIntExtra("mode", 0);
        idBarcode = data.getStringExtra("barcode");
        ScannerData scannerResult = data.getParcelableExtra("scannerResult");

        updateInvitationText(R.string.invite_to_scan_lots);
        if (MARKING_MODE == 1) {
            updateInvitationText(R.string.invite_to_scan_box_lot);
        }
        // With a product barcode, its goods and detail row are loaded and its lots listed. Without
        // one, a passed scan result is handled exactly as if it had been scanned here.
        if (!TextUtils.isEmpty(idBarcode)) {
            goodsEntity = new GoodsDao().getEntityByBarcode(idBarcode);
            documentDetailEntity = new DocumentDetailDao().getEntityByBarcode(documentEntity.id, idBarcode);
            updateDetail();
            updateAcceptedCount();
            updateLotList();
        } else if (scannerResult != null) {
            onScanner(scannerResult);
        }

        // Outside mode 1, tapping a box row descends into that box; tapping any other row does
        // nothing.
        if (MARKING_MODE != 1) {
            binding.listView.setOnItemClickListener((parent, view, position, id) -> {
                ScannedLotEntity item = (ScannedLotEntity) adapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (item.isBox()) {
                    idParent = item.idLot;
                } else {
                    return;
                }

                updateDetail();
                updateLotList();
            });
        }
        binding.trustAcceptCountText.setVisibility(View.GONE);
        binding.trustAcceptCount.setVisibility(View.GONE);
        boolean trustAcceptIsAllowed = false;
        // The trust-accept counter is offered only under the configurations checked by these three
        // Preferences flags.
        if (Preferences.isSanta() || Preferences.isOstrov() || Preferences.isSosedi()) {
            trustAcceptIsAllowed = true;
        }
        if (trustAcceptIsAllowed) {
            if (documentEntity.preferences().allowTrustAccept) {
                if (goodsEntity != null && goodsEntity.trustAcceptPercent > 0 && documentDetailEntity != null) {
                    binding.trustAcceptCountText.setVisibility(View.VISIBLE);
                    binding.trustAcceptCount.setVisibility(View.VISIBLE);
                    // Number of lots required for trust accept, rounded up. Example: quantity 45
                    // and percent 10 give 45 / 100 * 10 = 4.5, shown as 5.
                    int qn = (int) Math.ceil(((double) documentDetailEntity.quantity / 100) * goodsEntity.trustAcceptPercent);
                    String text = String.format("%d", qn);
                    binding.trustAcceptCount.setText(text);
                }
            }
        }

        // Initial check of the trust-accept button against the detail quantity; at this point data
        // may still be empty.
        checkTrustAcceptButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the manual barcode entry and paste-from-clipboard actions.
        getMenuInflater().inflate(R.menu.input_barcode, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_input_barcode) {
            // Typed text is trimmed and then handled like a hardware scan.
            DialogExtentions.dialogWithInputText(this, null, null, R.string.enter_barcode, (d, s) -> {
                ScannerData data = new ScannerData(s.trim(), null, null);
                onScanner(data);
            });
            return true;
        }
        if (item.getItemId() == R.id.action_text_from_clipboard) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Only a plain-text clip whose first item is not blank is used. Unlike typed input, it
            // is passed on untrimmed.
            if (!clipboardManager.hasPrimaryClip()) {
                return super.onOptionsItemSelected(item);
            }
            ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipDescription != null && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                if (!TextUtils.isEmpty(clipData.getItemAt(0).getText().toString().trim())) {
                    ScannerData data = new ScannerData(clipData.getItemAt(0).getText().toString(), null, null);
                    onScanner(data);
                }
            }
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Discards the current rows and reloads them from ScannedLotDao. Row objects held from the
     * previous list are no longer the ones shown. The method then refreshes the accepted count and
     * the trust-accept button.
     */
    private void updateLotList() {
        adapter = null;
        if (data != null) {
            data.clear();
        }
        // With no product barcode or no loaded detail row, all lots under idParent in the document
        // are listed. Otherwise only that detail row's lots are listed.
        data = TextUtils.isEmpty(idBarcode) || documentDetailEntity == null
                ? new ScannedLotDao().getEntitiesByDocumentParent(documentEntity.id, idParent)
                : new ScannedLotDao().getEntitiesByIdDetail(documentEntity.id, documentDetailEntity.id, idParent);
        // If the DAO returns null, the adapter stays null and the list shows its empty view.
        if (data != null) {
            adapter = new ScannedLotAdapter(this, data, mOnDotsMenuClickListener);
        }
        binding.listView.setAdapter(adapter);
        updateAcceptedCount();
        checkTrustAccept();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The box id and icon are shown only when idParent refers to a scanned box row. Without goods,
     * the product line reads "MIX".
     */
    private void updateDetail() {
        binding.icon.setVisibility(View.GONE);
        binding.idLot.setVisibility(View.GONE);

        ScannedLotEntity scannedLotEntity = new ScannedLotDao().getEntityByIdLot(idParent);
        if (scannedLotEntity != null && scannedLotEntity.isBox()) {
            binding.icon.setVisibility(View.VISIBLE);
            binding.idLot.setVisibility(View.VISIBLE);
            binding.idLot.setText(scannedLotEntity.idLot);
        }

        binding.barcodeName.setText(goodsEntity == null ? "MIX" : goodsEntity.name);
        binding.barcode.setText(goodsEntity == null ? "" : goodsEntity.barcode);
    }

    /**
     * Sums the accepted counts of the listed rows and shows the total truncated to an int.
     * Example: rows with 2.0 and 1.0 show "3".
     */
    void updateAcceptedCount() {
        double count = data != null
                ? data.stream().mapToDouble(o -> o.getAcceptedCount()).sum()
                : 0;
        String text = String.format("%s", (int) count);
        binding.acceptedCount.setText(text);
    }

    private void updateInvitationText(int rInvitationId) {
        binding.invitationToScan.setText(rInvitationId);
    }

    /**
     * Hides the button first, then shows it again only if the threshold is met. Inside a box the
     * threshold is the box capacity times the percent. Example: capacity 20 and percent 25 need 5
     * accepted in the box. Because the comparison is >=, a fractional threshold such as 4.5 is
     * reached at 5 when counts are whole numbers. At top level the check is delegated to the
     * detail-quantity version.
     */
    private void checkTrustAccept() {
        binding.buttonTrustAccept.setVisibility(View.GONE);

        if (!documentEntity.preferences().allowTrustAccept) {
            return;
        }
        if (data == null || data.isEmpty()) {
            return;
        }

        int percent = 0;
        if (goodsEntity != null && goodsEntity.trustAcceptPercent > 0) {
            percent = (int) (goodsEntity.trustAcceptPercent);
        }

        if (percent <= 0) {
            return;
        }

        if (idParent != null) {
            ScannedLotEntity box = new ScannedLotDao().getEntityByIdLot(idParent);
            if (box == null) {
                return;
            }
            double capacity = box.capacity;
            if (capacity <= 0) {
                return;
            }
            double acceptBoxCount = capacity / 100 * percent;
            if (box.getAcceptedCount() >= acceptBoxCount) {
                binding.buttonTrustAccept.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            checkTrustAcceptButton();
        }
    }

    /**
     * Only ever shows the button and never hides it. The threshold is detail quantity / 100 *
     * percent. With no positive percent the threshold is 0, so the button appears whenever a
     * detail row exists.
     */
    private void checkTrustAcceptButton() {
        if (!documentEntity.preferences().allowTrustAccept) {
            return;
        }
        // no detail row means there is no quantity to compare against
        if (documentDetailEntity == null) {
            return;
        }

        int percentIn = 0;
        if (goodsEntity != null && goodsEntity.trustAcceptPercent > 0) {
            percentIn = (int) (goodsEntity.trustAcceptPercent);
        }

        double com = (double) documentDetailEntity.quantity / 100;
        double acceptCount = com * percentIn;
        if (getAcceptedCount() >= acceptCount) {
            binding.buttonTrustAccept.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same sum as updateAcceptedCount, but untruncated. back() stores it as the detail quantity.
     */
    double getAcceptedCount() {
        return this.data != null
                ? this.data.stream().mapToDouble(o -> o.getAcceptedCount()).sum()
                : 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inside a box with changes, back is ignored. The box must be left through a box-menu action,
     * which commits or discards the transaction.
     */
    @Override
    public void onBackPressed() {
        if (inBOX && hasChanges) {
            return;
        }
        back();
    }

    /**
     * If online validation is off for the operation, or neither marking service is enabled, the
     * listener is called at once with nulls. Otherwise the ez service is used when enabled, else
     * A1. The listener fires only after the result dialog is confirmed with a true flag. Error
     * responses and invalid A1 codes show a dialog and never call it, so the scanned lot is not
     * added.
     */
    private void validateLotOnline(String code, OnValidLotListener listener) {
        if (documentEntity.vop.preferences.onlineLotValidate) {
            if (Preferences.marking.ez.enabled || Preferences.marking.a1.enabled) {

            } else {
                if (listener != null) {
                    listener.OnValid(null, null, null);
                }
                return;
            }
        } else {
            if (listener != null) {
                listener.OnValid(null, null, null);
            }
            return;
        }

        if (Preferences.marking.ez.enabled) {
            // A scan made while a request is pending returns without calling the listener, so that
            // lot is dropped.
            if (stopScanner) {
                return;
            }
            stopScanner = true;

            LotsRequest lots = new LotsRequest();
            // One code per request; only the first returned label is read.
            lots.getLabels().add(code);

            LotsApi lotsApi = new LotsApi(this, Preferences.marking.ez.login, Preferences.marking.ez.password);
            lotsApi.executeLotsInfo(lots, o -> {
                if (o instanceof LotsResponse) {
                    LotsResponse result = (LotsResponse) o;
                    by.ellazo.marking.ez.api.model.Lot lot = result.getLabels().get(0);
                    lotDialog = DialogExtentions.dialogWithLotEz(this, goodsEntity, lot, (d, f) -> {
                        Integer lotStatus = null;
                        String lotStatusMessage = null;
                        if (lot.getStatus() != null) {
                            lotStatus = lot.getStatus().getCode();
                            lotStatusMessage = lot.getStatus().getMessage();
                        }
                        if (f) {
                            if (listener != null) {
                                listener.OnValid(lotStatus, lotStatusMessage, null);
                            }
                        }
                    });
                } else if (o instanceof ErrorResponse) {
                    ErrorResponse errorResponse = (ErrorResponse) o;
                    String errorMessage = errorResponse.toString();
                    alertDialog = DialogExtentions.alert(this, R.string.lot_validation, errorMessage, null);
                }
                // Cleared after either kind of response, so the next scan can send a new request.
                stopScanner = false;
            });
        } else {
            if (Preferences.marking.a1.enabled) {
                if (stopScanner) {
                    return;
                }
                stopScanner = true;

                by.ellazo.marking.a1.api.model.LotsRequest lots = new by.ellazo.marking.a1.api.model.LotsRequest();
                lots.getCodes().add(code);

                by.evmetia.tsd.marking.a1.LotsApi lotsApi = new by.evmetia.tsd.marking.a1.LotsApi(this, Preferences.marking.a1.login, Preferences.marking.a1.password, Preferences.marking.a1.UID, lots);
                lotsApi.execute(o -> {
                    if (o instanceof by.ellazo.marking.a1.api.model.LotsResponse) {
                        by.ellazo.marking.a1.api.model.LotsResponse result = (by.ellazo.marking.a1.api.model.LotsResponse) o;
                        Lot lot = result.getCodes().get(0);
                        // For A1, a code reported as not valid gets an error dialog and no
                        // listener call.
                        boolean ok = lot.getValid();
                        if (ok) {
                            lotDialog = DialogExtentions.dialogWithLotA1(this, goodsEntity, lot, (d, f) -> {
                                Integer lotStatus = null;
                                String lotStatusMessage = null;
                                if (lot.getStatus() != null) {
                                    lotStatus = lot.getStatus().getCode();
                                    // A1 takes the status note as the message, where ez takes the
                                    // status message.
                                    lotStatusMessage = lot.getStatus().getNote();
                                }
                                if (f) {
                                    if (listener != null) {
                                        listener.OnValid(lotStatus, lotStatusMessage, lot);
                                    }
                                }
                            });
                        } else {
                            String message = "Марка не подтверждена!";
                            alertDialog = DialogExtentions.error(this, R.string.lot_validation, message);
                        }
                    } else if (o instanceof by.ellazo.marking.a1.api.model.ErrorResponse) {
                        by.ellazo.marking.a1.api.model.ErrorResponse errorResponse = (by.ellazo.marking.a1.api.model.ErrorResponse) o;
                        alertDialog = DialogExtentions.alert(this, R.string.lot_validation, errorResponse.toString(), null);
                    }
                    stopScanner = false;
                });
            }
        }
    }

    /**
     * Handles each scan in order. An empty barcode is ignored. An open question dialog blocks the
     * scan with a warning beep. An open alert is dismissed. An open lot dialog is confirmed by
     * pressing its positive button before the new code is read. A showing box-scan dialog turns
     * the code into a new box.
     */
    @Override
    public void onScanner(ScannerData scannerData) {
        if (scannerData == null || scannerData.barcode.isEmpty()) {
            return;
        }
        if (questionDialog != null && questionDialog.isShowing()) {
            Voices.getInstance().play(R.raw.beepwarning);
            return;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (lotDialog != null && lotDialog.isShowing()) {
            lotDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        if (boxScanDialog != null && boxScanDialog.isShowing()) {
            String idBox = scannerData.barcode;
            boxScanDialog.dismiss();
            boxScanDialog = null;
            if (!createNewBox(idBox)) {
                return;
            }
            idParent = idBox;
            updateDetail();
            updateLotList();
            return;
        }

        // If the code cannot be parsed, the lot info stored in LotDao for the same code is used
        // instead.
        Lots.LotInfo lotInfo = Lots.parseLot(scannerData.barcode);
        LotEntity lotEntity = new LotDao().getEntityByIdLot(scannerData.barcode);
        if (lotInfo == null && lotEntity != null) {
            lotInfo = lotEntity.lotInfo();
        }
        if (lotInfo == null) {
            alertDialog = DialogExtentions.alert(this, R.string.alert_need_to_scan_lots);
            return;
        }

        // Looks up whether this code is already scanned in this document.
        ScannedLotEntity dS = new ScannedLotDao().getEntityBy(documentEntity.id, lotInfo.idLot, null, null);

        // When the document requires lot balance, codes unknown to LotDao are rejected unless the
        // parsed info has ukz set.
        if (documentEntity.preferences().checkLotBalance && lotEntity == null && !lotInfo.ukz) {
            alertDialog = DialogExtentions.alert(this, R.string.warning, R.string.alert_lot_not_found);
            return;
        }
        // In mode 1, a lot known to LotDao but not yet in the document is copied in first and then
        // read back, so it goes through the existing-lot path.
        if (dS == null && lotEntity != null && MARKING_MODE == 1 && documentEntity.vop.preferences.allowNewLot) {
            addLot(lotEntity);
            dS = new ScannedLotDao().getEntityBy(documentEntity.id, lotInfo.idLot, null, null);
        }
        // For an already scanned lot, the product context switches to that lot's barcode.
        if (dS != null) {
            idBarcode = dS.barcode;
            documentDetailEntity = new DocumentDetailDao().getEntityByBarcode(documentEntity.id, idBarcode);
            goodsEntity = new GoodsDao().getEntityByBarcode(idBarcode);

            if (MARKING_MODE == 1) {
                if (inBOX) {
                    // Inside a box, nested boxes are refused. A lot belonging to another box
                    // offers to close the current box with errors, the same action as in the box
                    // menu.
                    if (dS.hasChildren()) {
                        alertDialog = DialogExtentions.alert(this, R.string.warning, R.string.alert_need_to_scan_lots);
                        return;
                    }
                    if (!TextUtils.equals(dS.idParent, idParent)) {
                        int title = R.string.alert;
                        int message = R.string.question_lot_not_in_box_close;
                        DialogExtentions.OnClickListener listener = (d) -> {
                            ScannedLotEntity lot = new ScannedLotDao().getEntityByIdLot(idParent);
                            lot.reset(true);
                            lot.status = 3;
                            new ScannedLotDao().update(lot, lot.id);
                            if (DB.inTransaction()) {
                                DB.setTransactionSuccessful();
                            }
                            hasChanges = true;
                            back();
                        };
                        questionDialog = DialogExtentions.question(this, title, message, listener);
                        return;
                    }

                    // The list is reloaded before updateLotStatus, because that method looks the
                    // lot up among the freshly listed rows.
                    updateLotList();
                    updateLotStatus(dS);
                    hasChanges = true;
                    checkTrustAccept();
                    return;
                } else {
                    // Outside a box in mode 1, only a box can be opened. A single lot has capacity
                    // 1. Status 1 means already accepted and status 3 means accepted with errors.
                    if (dS.capacity == 1) {
                        alertDialog = DialogExtentions.alert(this, R.string.warning, R.string.alert_need_to_scan_box_code);
                        return;
                    }
                    if (dS.status == 1) {
                        alertDialog = DialogExtentions.alert(this, R.string.warning, R.string.alert_box_already_accepted);
                        return;
                    }
                    if (dS.status == 3) {
                        alertDialog = DialogExtentions.alert(this, R.string.warning, R.string.alert_box_already_accepted_with_errors);
                        return;
                    }
                    // This transaction is ended only by back(). It is marked successful by the
                    // close-with-errors, lot-not-in-box and verify-box actions.
                    DB.beginTransaction();
                    enableBoxMode(true);
                    idParent = dS.idLot;
                    updateInvitationText(R.string.invite_to_scan_lots_in_box);
                }
            } else {
                // Outside mode 1, the view moves to the lot's parent level, or into the box itself
                // when a box is scanned.
                idParent = dS.idParent;
                if (dS.isBox()) {
                    idParent = dS.idLot;
                }
                checkTrustAccept();
            }

            updateDetail();
            updateLotList();
            // After opening a box, no lot status changes; the box contents are only listed.
            if (inBOX) {
                return;
            }
            if (!dS.isBox()) {
                updateLotStatus(dS);
                hasChanges = true;
            }
        } else {
            // An unknown code inside a box offers to close the box with errors.
            if (inBOX) {
                int title = R.string.alert;
                int message = R.string.question_lot_not_in_box_close;
                DialogExtentions.OnClickListener listener = (d) -> {
                    ScannedLotEntity lot = new ScannedLotDao().getEntityByIdLot(idParent);
                    lot.reset(true);
                    lot.status = 3;
                    new ScannedLotDao().update(lot, lot.id);
                    if (DB.inTransaction()) {
                        DB.setTransactionSuccessful();
                    }
                    hasChanges = true;
                    back();
                };
                questionDialog = DialogExtentions.question(this, title, message, listener);
                return;
            }
            // A new lot's GTIN must match the current product barcode, checked through GoodsDao.
            if (!StringUtils.isEmpty(lotInfo.GTIN) && !new GoodsDao().checkBarcodeGtin(idBarcode, lotInfo.GTIN)) {
                alertDialog = DialogExtentions.alert(this, R.string.alert_lot_bad_sku);
                return;
            }
            // When no product is chosen yet, the lot's GTIN becomes the product barcode and its
            // goods and detail row are loaded.
            if (TextUtils.isEmpty(idBarcode) && !TextUtils.isEmpty(lotInfo.GTIN)) {
                idBarcode = lotInfo.GTIN;
                goodsEntity = new GoodsDao().getEntityByBarcode(idBarcode);
                documentDetailEntity = new DocumentDetailDao().getEntityByBarcode(documentEntity.id, idBarcode);
            }
            // A new single lot is created under the current box level with capacity 1 and already
            // accepted.
            if (documentEntity.vop.preferences.allowNewLot) {
                ScannedLotEntity ds = new ScannedLotEntity();
                ds.idLot = lotInfo.idLot;
                ds.idParent = idParent;
                ds.barcode = idBarcode;
                ds.GTIN = lotInfo.GTIN;
                ds.serial = lotInfo.serial;
                ds.capacity = 1;
                ds.setAcceptedCount(1);

                binding.buttonTrustAccept.setOnClickListener(view -> onTrustAccept(true));

                // The row is saved only from this callback, after validation passes or is skipped.
                // The A1 expiration date is parsed with DateExtentions.FORMAT_YYYY_MM_DD.
                validateLotOnline(scannerData.barcode, (lotStatus, lotStatusMessage, lot) -> {
                    ds.lotStatus = lotStatus;
                    ds.lotStatusMessage = lotStatusMessage;
                    if (lot != null && !TextUtils.isEmpty(lot.getExpirationDate())) {
                        ds.expirationDate = DateExtentions.parseDate(lot.getExpirationDate(), DateExtentions.FORMAT_YYYY_MM_DD);
                    }
                    addNewLot(ds);
                    checkTrustAccept();
                });
            } else {
                alertDialog = DialogExtentions.alert(this, R.string.alert_adding_new_lot_is_not_allowed);
            }
        }
    }

    /**
     * Needs a non-null adapter, which updateLotList sets when rows were loaded.
     */
    void scrollToLot(long id) {
        int i = adapter.getItemPosition(id);
        binding.listView.scrollToPosition(i);
    }

    /**
     * While in a box, the menu button is shown and up navigation is disabled, so leaving goes
     * through back() or the box menu.
     */
    @SuppressLint("RestrictedApi")
    private void enableBoxMode(boolean b) {
        inBOX = b;
        binding.fabMenuBox.setVisibility(b ? View.VISIBLE : View.GONE);
        getSupportActionBar().setHomeButtonEnabled(!b);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!b);
    }

    /**
     * In mode 1, the current box is accepted after confirmation, given status 0, committed, and
     * then left. A box without a barcode (a mix box) must already be fully accepted. In other
     * modes, every listed non-box row is accepted in memory and isTrusted is set.
     */
    private void onTrustAccept(boolean showAlert) {
        if (MARKING_MODE == 1) {
            ScannedLotEntity box = new ScannedLotDao().getEntityByIdLot(idParent);
            if (box == null) {
                return;
            }
            if (TextUtils.isEmpty(box.barcode) && !box.isAccepted()) {
                alertDialog = DialogExtentions.alert(this, R.string.alert, R.string.alert_fox_mix_box_need_scan_all_lota);
                return;
            }
            DialogExtentions.OnClickListener listener = d -> {
                box.accept();
                box.status = 0;
                new ScannedLotDao().update(box, box.id);
                if (DB.inTransaction()) {
                    DB.setTransactionSuccessful();
                }
                hasChanges = true;
                back();
            };
            int messageId = R.string.question_verify_box;
            questionDialog = DialogExtentions.question(this, R.string.alert, messageId, listener);
            return;
        }
        if (data != null) {
            // Box rows are skipped; only single lots are accepted.
            for (ScannedLotEntity entity : data.stream().filter(f -> !f.isBox()).collect(Collectors.toList())) {
                entity.accept();
            }
            ((BaseAdapter) binding.listView.getAdapter()).notifyDataSetChanged();
            updateAcceptedCount();
            hasChanges = true;
            isTrusted = true;
        }
    }

    /**
     * Links the new row to the document and detail row and inserts it. If its parent is a box,
     * that box grows by the lot's capacity and one accepted lot. Example: a box with capacity 3
     * and 2 accepted becomes 4 and 3.
     */
    private void addNewLot(ScannedLotEntity entity) {
        entity.idDocument = documentEntity.id;
        entity.documentNumber = documentEntity.number;
        if (documentDetailEntity != null) {
            entity.idDetail = documentDetailEntity.id;
        }
        new ScannedLotDao().insert(entity, 4);

        ScannedLotEntity parent = new ScannedLotDao().getEntityByIdLot(entity.idParent);
        if (parent != null && parent.isBox()) {
            parent.capacity += entity.capacity;
            parent.setAcceptedCount(parent.getAcceptedCount() + 1);
            new ScannedLotDao().update(parent, parent.id);
        }
        updateDetail();
        updateLotList();
        hasChanges = true;
    }

    /**
     * Copies a known LotEntity into the document. If the stored row has no idLot, the new row id
     * is written back as its idLot, so every row can be found by idLot.
     */
    private void addLot(LotEntity lotEntity) {
        ScannedLotEntity entity = new ScannedLotEntity(lotEntity);
        entity.idDocument = documentEntity.id;
        entity.documentNumber = documentEntity.number;
        if (documentDetailEntity != null) {
            entity.idDetail = documentDetailEntity.id;
        }
        long newDSId = new ScannedLotDao().insert(entity, 4);
        if (newDSId > 0 && TextUtils.isEmpty(entity.idLot)) {
            entity.idLot = String.valueOf(newDSId);
            new ScannedLotDao().update(entity, newDSId);
        }
    }

    /**
     * Same as the LotEntity overload, for a ScannedLotEntity that is already built.
     */
    private void addLot(ScannedLotEntity entity) {
        entity.idDocument = documentEntity.id;
        entity.documentNumber = documentEntity.number;
        if (documentDetailEntity != null) {
            entity.idDetail = documentDetailEntity.id;
        }
        long newDSId = new ScannedLotDao().insert(entity, 4);
        if (newDSId > 0 && TextUtils.isEmpty(entity.idLot)) {
            entity.idLot = String.valueOf(newDSId);
            new ScannedLotDao().update(entity, newDSId);
        }
    }

    /**
     * Toggles acceptance of the matching row in data, not of the passed object. An unaccepted lot
     * is accepted at once. An accepted lot asks before resetting. If its parent box is accepted,
     * the confirm resets the box, zeroes every listed row and then accepts only this lot.
     */
    void updateLotStatus(ScannedLotEntity entity) {
        if (data == null) {
            return;
        }
        ScannedLotEntity ds = data.stream().filter(o -> o.id == entity.id).findAny().orElse(null);
        if (ds != null) {
            ds.idDocument = documentEntity.id;
            if (ds.isAccepted()) {
                ScannedLotEntity parent = new ScannedLotDao().getEntityByIdLot(ds.idParent);
                if (parent != null && parent.isAccepted()) {
                    DialogExtentions.OnClickListener listener = (d) -> {
                        parent.reset(false);
                        data.forEach(o -> o.setAcceptedCount(0));
                        ds.accept();
                        ((BaseAdapter) binding.listView.getAdapter()).notifyDataSetChanged();
                        scrollToLot(ds.id);
                        updateAcceptedCount();
                    };
                    questionDialog = DialogExtentions.question(this, R.string.warning, R.string.question_clear_already_group_lot_status, listener);
                } else {
                    DialogExtentions.OnClickListener listener = (d) -> {
                        ds.reset(false);
                        ((BaseAdapter) binding.listView.getAdapter()).notifyDataSetChanged();
                        scrollToLot(ds.id);
                        updateAcceptedCount();
                    };
                    questionDialog = DialogExtentions.question(this, R.string.warning, R.string.question_clear_already_lot_status, listener);
                }
            } else {
                ds.accept();
                ((BaseAdapter) binding.listView.getAdapter()).notifyDataSetChanged();
                scrollToLot(ds.id);
                updateAcceptedCount();
            }
        }
    }

    /**
     * Refuses a code that LotDao already knows or that is already in this document. The new box
     * starts with capacity 0 and grows as lots are added to it through addNewLot.
     */
    private boolean createNewBox(String idLot) {
        Lots.LotInfo lotInfo = Lots.parseLot(idLot);

        LotEntity lotEntity = new LotDao().getEntityByIdLot(idLot);
        ScannedLotEntity scannedLotEntity = new ScannedLotDao().getEntityBy(documentEntity.id, idLot, null, null);

        if (lotEntity != null || scannedLotEntity != null) {
            alertDialog = DialogExtentions.alert(this, R.string.warning, R.string.alert_mark_already_exists);
            return false;
        }

        ScannedLotEntity ds = new ScannedLotEntity();
        ds.type = "CREATED_BOX";
        ds.capacity = 0;
        ds.idLot = idLot;
        // Barcode and GTIN both start as the current product barcode; the GTIN is replaced when
        // the code parses as a lot.
        ds.GTIN = ds.barcode = idBarcode;
        if (lotInfo != null) {
            ds.GTIN = lotInfo.GTIN;
        }
        addLot(ds);

        return true;
    }

    /**
     * Row menu actions. Cancel resets the lot in memory. Delete also removes it from the list and
     * from the database. Both ask for confirmation. Info and copy act at once and return before
     * any question is shown.
     */
    OnDotsMenuClickListener mOnDotsMenuClickListener = (itemId, id, position) -> {
        DialogExtentions.OnClickListener listener;
        int titleId, messageId;
        final ScannedLotEntity entity = data.get(position);
        if (itemId == R.id.action_cancel_lot) {
            titleId = R.string.alert;
            messageId = R.string.question_cancel_lot;
            listener = (d) -> {
                entity.reset(true);
                updateAcceptedCount();
                binding.listView.invalidateViews();
                hasChanges = true;
            };
        } else if (itemId == R.id.action_delete) {
            titleId = R.string.alert;
            messageId = R.string.question_delete_mark;
            listener = (d) -> {
                entity.reset(true);
                data.remove(entity);
                new ScannedLotDao().delete(entity.id);
                updateAcceptedCount();
                binding.listView.invalidateViews();
                hasChanges = true;
            };
        } else if (itemId == R.id.action_lot_info) {
            ItemInfoExecutor itemInfoExecutor = new ItemInfoExecutor();
            // An empty login is sent when no user is logged in.
            String loggenUserName = Preferences.online.loggedUser == null ? "" : Preferences.online.loggedUser.login;
            itemInfoExecutor.execute(this, entity.idLot, loggenUserName,
                    new ItemInfoExecutor.OnItemInfoListener() {
                        @Override
                        public void onSuccess(String description) {
                            alertDialog = DialogExtentions.dialogWithHtmlInfo(MarkingActivity.this, description);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            alertDialog = DialogExtentions.error(MarkingActivity.this, R.string.warning, errorMessage, null);
                        }
                    });


            return;
        } else if (itemId == R.id.action_copy_lot) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = android.content.ClipData.newPlainText("lot code", entity.idLot);
            clipboard.setPrimaryClip(clip);
            return;
        } else {
            return;

        }

        questionDialog = DialogExtentions.question(this, titleId, messageId, listener);
    };

    /**
     * Ends any open transaction and leaves box mode. If idParent refers to a scanned row, the view
     * moves up one level and the screen stays open. At top level with changes, quantities are
     * written and the screen closes. Mode 1 recomputes every scanned barcode's detail quantity
     * from ScannedLotDao. Other modes store the listed accepted sum, unless trust accept was used.
     */
    private void back() {
        binding.buttonTrustAccept.setVisibility(View.GONE);

        if (DB.inTransaction()) {
            DB.endTransaction();
        }
        enableBoxMode(false);
        ScannedLotEntity lotEntity = new ScannedLotDao().getEntityByIdLot(idParent);
        if (lotEntity != null) {
            idParent = lotEntity.idParent;
            updateDetail();
            updateLotList();} else {
                if (hasChanges) {
                    if (MARKING_MODE == 1) {
                        List<String> barcodeList = new ScannedLotDao().getBarcodesDocument(documentEntity.id);
                        for (String barcode : barcodeList) {
                            DocumentDetailEntity detailEntity = new DocumentDetailDao().getEntityByBarcode(documentEntity.id, barcode);
                            if (detailEntity != null) {
                                detailEntity.quantity = new ScannedLotDao().getBarcodeQuantity(documentEntity.id, barcode);
                                new DocumentDetailDao().update(detailEntity, detailEntity.id);
                            }
                        }
                    } else {
                        if (!isTrusted) {
                            // Relies on documentDetailEntity having been set, from the intent
                            // barcode or a scanned lot, since it is dereferenced here without a
                            // check.
                            DocumentDetailEntity detailEntity = new DocumentDetailDao().getEntityById(documentDetailEntity.id);
                            if (detailEntity != null) {
                                detailEntity.quantity = getAcceptedCount();
                                new DocumentDetailDao().update(detailEntity, detailEntity.id);
                            }
                        }
                    }
                }
                super.onBackPressed();}
    }

}
