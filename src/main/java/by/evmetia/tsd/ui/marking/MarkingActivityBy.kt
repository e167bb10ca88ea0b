/*
 * Shows and edits the marking codes (lots) scanned against one document detail row, with lots
 * nested under aggregation boxes through idParent. Every scan goes through onScanner, whether it
 * comes from the hardware scanner, the manual-input dialog or the clipboard. A scan is used as a
 * new box code, matched to an already scanned lot and accepted, or decoded and appended as a new
 * lot after optional online validation against one of two services. parentLot holds the current
 * nesting level: updateDetail and updateLotList both read it, so both are called after every
 * change to it, and back() climbs one level before it leaves. hasChanges and isTrusted decide on
 * exit whether the detail quantity is rewritten from the accepted count.
 */
package by.evmetia.tsd.ui.marking

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import by.ellazo.marking.a1.api.model.Lot
import by.ellazo.marking.ez.api.model.ErrorResponse
import by.ellazo.marking.ez.api.model.LotsRequest
import by.ellazo.marking.ez.api.model.LotsResponse
import by.brivenor.extentions.DateExtentions
import by.norletro.Lots
import by.evmetia.tsd.R
import by.evmetia.tsd.data.database.DB
import by.evmetia.tsd.data.database.dao.BaseDao
import by.evmetia.tsd.data.database.dao.DocumentDetailDao
import by.evmetia.tsd.data.database.dao.GoodsDao
import by.evmetia.tsd.data.database.dao.LotDao
import by.evmetia.tsd.data.database.dao.ScannedLotDao
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity
import by.evmetia.tsd.data.database.entity.DocumentEntity
import by.evmetia.tsd.data.database.entity.ScannedLotEntity
import by.evmetia.tsd.databinding.ActivityMarkingBinding
import by.evmetia.tsd.global.Preferences
import by.evmetia.tsd.global.ScannerData
import by.evmetia.tsd.global.Voices
import by.evmetia.tsd.global.interfaces.OnDotsMenuClickListener
import by.evmetia.tsd.marking.ez.LotsApi
import by.evmetia.tsd.ui.global.activities.BaseActivity
import by.evmetia.tsd.ui.global.extentions.DialogExtentions
import by.evmetia.tsd.ui.obmen.lsfusion.ItemInfoExecutor
import java.util.stream.Collectors
import kotlin.math.ceil
import org.apache.commons.lang3.StringUtils

/**
 * onCreate takes the document from Preferences and the detail id from the "idDetail" intent extra,
 * so both must be set before this screen is started.
 */
class MarkingActivityBy : BaseActivity() {

    private lateinit var binding: ActivityMarkingBinding

    private lateinit var documentEntity: DocumentEntity
    /**
     * The row being marked. On exit its quantity is overwritten with the accepted count, unless
     * trust acceptance ran or the count check applies.
     */
    private lateinit var detailEntity: DocumentDetailEntity

    /**
     * Rebuilt by every updateLotList. It is null when the DAO returns no list, and the list view
     * then has no adapter.
     */
    private var adapter: ScannedLotAdapter? = null

    /**
     * Holds the lots of the current nesting level only. This is the same list instance handed to
     * the adapter, so removing an item here shows after invalidateViews.
     */
    private var data: MutableList<ScannedLotEntity>? = ArrayList()
    /**
     * Set by any accept, delete, cancel, box creation or append. back() writes the quantity only
     * when this is true.
     */
    private var hasChanges = false

    /**
     * The dialogs are kept so onScanner can react to whichever one is showing. An open question
     * blocks the scan, an alert is dismissed, the lot dialog is confirmed, and the box dialog
     * takes the scan as a box code.
     */
    private var alertDialog: AlertDialog? = null
    private var questionDialog: AlertDialog? = null
    private var boxScanDialog: AlertDialog? = null
    private var lotDialog: AlertDialog? = null

    /**
     * Set after trust acceptance. back() then neither checks the count nor rewrites the quantity.
     */
    private var isTrusted = false

    /**
     * The box whose contents are listed, or null for the top level. Boxes and lots created while
     * it is set get its idLot as their idParent.
     */
    private var parentLot: ScannedLotEntity? = null

    /**
     * Set while an online validation request is in flight, so a second scan cannot start another
     * one. Each response callback clears it.
     */
    private var stopScanner = false

    /**
     * Lets outside code register an alert so that the next scan dismisses it.
     */
    fun setAlertDialog(alertDialog: AlertDialog?) {
        this.alertDialog = alertDialog
    }

    /**
     * Handles the per-row popup menu. listPosition indexes data, which matches the adapter's rows
     * because the adapter was built on the same list.
     */
    private val mOnDotsMenuClickListener =
        OnDotsMenuClickListener { menuId, itemId, listPosition ->
            val data = data
            if (data.isNullOrEmpty()) return@OnDotsMenuClickListener
            val scannedLotEntity = data[listPosition]
            when (menuId) {
                // Delete resets the lot through the DAO and then removes it from memory and from
                // the database. The count text is read from the database, so it reflects the
                // deletion.
                R.id.action_delete -> questionDialog = DialogExtentions.question(
                    this@MarkingActivityBy,
                    R.string.alert,
                    R.string.question_delete_mark
                ) { dialog: DialogInterface? ->
                    ScannedLotDao().reset(scannedLotEntity)
                    data.remove(scannedLotEntity)
                    ScannedLotDao().delete(scannedLotEntity.id)
                    updateAcceptedCountText()
                    binding.listView.invalidateViews()
                    hasChanges = true
                }

                // Cancel applies only the DAO reset. The row stays in the list and in the
                // database.
                R.id.action_cancel_lot -> questionDialog = DialogExtentions.question(
                    this@MarkingActivityBy,
                    R.string.alert,
                    R.string.question_cancel_lot
                ) { dialog: DialogInterface? ->
                    ScannedLotDao().reset(scannedLotEntity)
                    updateAcceptedCountText()
                    binding.listView.invalidateViews()
                    hasChanges = true
                }

                // Requests server info for the code, sending the logged user's login or an empty
                // string when nobody is logged in. The result is shown as an HTML dialog, or as an
                // error dialog when the request fails.
                R.id.action_lot_info -> {
                    val itemInfoExecutor = ItemInfoExecutor()
                    val loggedUser = Preferences.online.loggedUser
                    val userLogin = loggedUser?.login ?: ""
                    itemInfoExecutor.execute(
                        this@MarkingActivityBy,
                        scannedLotEntity.idLot,
                        userLogin,
                        object : ItemInfoExecutor.OnItemInfoListener {
                            override fun onSuccess(info: String?) {
                                alertDialog = DialogExtentions.dialogWithHtmlInfo(this@MarkingActivityBy, info)
                            }

                            override fun onError(errorMessage: String?) {
                                alertDialog = DialogExtentions.error(
                                    this@MarkingActivityBy,
                                    R.string.warning,
                                    errorMessage,
                                    null
                                )
                            }
                        })
                }

                // Copies the raw idLot as plain text.
                R.id.action_copy_lot -> {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("lot code", scannedLotEntity.idLot)
                    clipboard.setPrimaryClip(clip)
                }
            }
        }

    /**
     * Each press moves up one level. While parentLot is still found in the database, the view
     * moves to that lot's parent and the screen stays open. The exit logic runs only at the top
     * level, when parentLot is null or no longer stored.
     */
    private fun back() {
        binding.buttonTrustAccept.visibility = View.GONE
        // Closes any open database transaction before redrawing or leaving.
        if (DB.inTransaction()) DB.endTransaction()
        val entity = ScannedLotDao().getEntityByIdLot(parentLot?.idLot)
        if (entity != null) {
            parentLot = entity.parent()
            updateDetail()
            updateLotList()
            return
        }
        // In Santa mode with checkItemLotsCount, the quantity is not written. Exit is immediate
        // when the accepted count equals the quantity. Otherwise a warning must be dismissed
        // first, for example when the quantity is 10.0 and only 9 lots are accepted.
        if (hasChanges && !isTrusted) {
            if (Preferences.isSanta && documentEntity.vop.preferences.checkItemLotsCount) {
                if (acceptedLotsCount() == detailEntity.quantity.toInt()) super.onBackPressed() else DialogExtentions.alert(
                    this,
                    R.string.warning,
                    R.string.alert_lot_count_disparity
                ) { dialog: DialogInterface? -> super.onBackPressed() }
                return
            }
            // In every other changed case the quantity becomes the accepted count, for example 7
            // accepted lots gives 7.0.
            detailEntity.quantity = acceptedLotsCount().toDouble()
            DocumentDetailDao().update(detailEntity, detailEntity.id)
        }
        super.onBackPressed()
    }

    /**
     * Refuses a code that is already in the lots table or already scanned in this document, and
     * returns false so onScanner stays at the current level. The new box is nested under the
     * current parentLot, so boxes can contain boxes.
     */
    private fun createBox(idLot: String): Boolean {
        val lotEntity = LotDao().getEntityByIdLot(idLot)
        val scannedLotEntity = ScannedLotDao().getEntityBy(documentEntity.id, idLot, null, null)
        if (lotEntity != null || scannedLotEntity != null) {
            alertDialog =
                DialogExtentions.alert(this, R.string.warning, R.string.alert_mark_already_exists)
            return false
        }
        val e = ScannedLotEntity()
        e.idDocument = detailEntity.documentEntity().id
        e.idDetail = detailEntity.id
        e.idLot = idLot
        e.idParent = parentLot?.idLot
        e.aggregation = true
        e.GTIN = detailEntity.goodsEntity().GTIN
        e.barcode = detailEntity.barcode
        ScannedLotDao().insert(e, SQLiteDatabase.CONFLICT_IGNORE)
        return true
    }

    /**
     * After confirmation, accepts every non-box lot in data, which means the current level only
     * and not the whole detail. Boxes are left unchanged.
     */
    private fun onTrustAccept() {
        questionDialog = DialogExtentions.question(
            this,
            R.string.alert,
            R.string.question_accept_all_lots
        ) { dialog: DialogInterface? ->
            val data = data ?: return@question
            val list: MutableList<ScannedLotEntity> =
                data.stream().filter { e -> !e.aggregation }.collect(Collectors.toList())
            for (e in list) ScannedLotDao().accept(e)
            hasChanges = true
            isTrusted = true // отмечает, что было доверительное сканирование
            updateDetail()
            updateLotList()
        }
    }

    /**
     * The box code and icon show only when the current parent is an aggregation. The trust
     * threshold shows only when it is positive; it is already rounded up, so ceil just converts,
     * for example 12.0 becomes "12".
     */
    private fun updateDetail() {
        binding.icon.visibility = View.GONE
        binding.idLot.visibility = View.GONE
        if (parentLot != null && parentLot!!.aggregation) {
            binding.icon.visibility = View.VISIBLE
            binding.idLot.visibility = View.VISIBLE
            binding.idLot.text = parentLot!!.idLot
        }
        binding.barcodeName.text = detailEntity.goodsEntity().name
        binding.barcode.text = detailEntity.goodsEntity().barcode
        binding.trustAcceptCountText.visibility = View.GONE
        binding.trustAcceptCount.visibility = View.GONE
        val trustScanCount = getTrustScanCount(detailEntity)
        if (trustScanCount > 0) {
            binding.trustAcceptCountText.visibility = View.VISIBLE
            binding.trustAcceptCount.visibility = View.VISIBLE
            binding.trustAcceptCount.text = ceil(trustScanCount).toInt().toString()
        }
    }

    /**
     * Loads the lots of this detail whose idparent equals the current parent's idLot, or is NULL
     * at the top level. It then refreshes the count text and the trust button, because both depend
     * on the new data.
     */
    private fun updateLotList() {
        adapter = null
        if (data != null) data!!.clear()
        val builder = BaseDao.SelectionBuilder()
        builder.and("iddetail = ?", detailEntity.id)
        builder.and("idparent" + if (parentLot == null) " IS NULL" else " = ?", parentLot?.idLot)
        val entities = ScannedLotDao().getEntities(builder.selection(), builder.selectionArgs(), null, null, null)
        data = entities
        if (entities != null) {
            adapter = ScannedLotAdapter(this, entities, mOnDotsMenuClickListener)
        }
        binding.listView.adapter = adapter
        updateAcceptedCountText()
        validateTrustAcceptButton()
    }

    /**
     * Builds an accepted lot from the decoded info. The lot is not stored unless validateLotOnline
     * calls back, which happens immediately when no validation is needed.
     */
    private fun appendLot(lotDecode: Lots.LotInfo, detail: DocumentDetailEntity, idParent: String?) {
        val e = ScannedLotEntity()
        e.idLot = lotDecode.idLot
        e.idParent = idParent
        e.idDocument = detail.documentEntity().id
        e.idDetail = detail.id
        e.GTIN = lotDecode.GTIN
        e.barcode = detail.barcode
        e.serial = lotDecode.serial
        e.accepted = true
        // The insert happens only inside this callback. With online validation that is after the
        // server response and the lot dialog, so the list is refreshed here once the lot is in.
        validateLotOnline(lotDecode) { statusCode, statusMessage, ezLot ->
            e.lotStatus = statusCode
            // The status fields stay null when no validation ran.
            e.lotStatusMessage = statusMessage
            // Only the A1 path passes a lot object, so only it can supply an expiration date. The
            // date is parsed only when it is non-empty.
            if (ezLot != null && !TextUtils.isEmpty(ezLot.expirationDate)) e.expirationDate = DateExtentions.parseDate(
                ezLot.expirationDate,
                DateExtentions.FORMAT_YYYY_MM_DD
            )
            ScannedLotDao().insert(e, SQLiteDatabase.CONFLICT_IGNORE)
            updateLotList()
        }
    }

    /**
     * Counts over the whole detail, at every nesting level, leaving boxes out. For example, 3
     * boxes, 5 accepted lots and 2 unaccepted lots give 5. The result is 0 when the DAO returns
     * null.
     */
    fun acceptedLotsCount(): Int {
        return ScannedLotDao().getEntitiesByIdDetail(detailEntity.id)
            ?.stream()
            ?.filter { f -> !f.aggregation && f.accepted }
            ?.count()?.toInt() ?: 0
    }

    /**
     * Maps a database id to its adapter position. Nothing happens when there is no adapter.
     */
    fun scrollToLot(id: Long) {
        val adapter = adapter
        if (adapter != null) {
            binding.listView.scrollToPosition(adapter.getItemPosition(id))
        }
    }

    fun updateAcceptedCountText() {
        binding.acceptedCount.text = acceptedLotsCount().toString()
    }

    /**
     * The back key uses the same level-by-level navigation as back().
     */
    override fun onBackPressed() {
        back()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.input_barcode, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Manual entry and the clipboard both feed the same onScanner path as hardware scans.
     * Clipboard text is used only when it is plain text and its first item is non-empty.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_input_barcode) {
            DialogExtentions.dialogWithInputText(
                this,
                null,
                null,
                R.string.enter_barcode
            ) { d: DialogInterface?, inputText: String? -> onScanner(ScannerData(inputText)) }
            return true
        } else if (item.itemId == R.id.action_text_from_clipboard) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            if (clipboard.hasPrimaryClip()) {
                val description = clipboard.primaryClipDescription
                val clip = clipboard.primaryClip
                if (clip != null && description != null && description.hasMimeType(
                        ClipDescription.MIMETYPE_TEXT_PLAIN
                    ) && !TextUtils.isEmpty(clip.getItemAt(0).text.toString())
                ) onScanner(ScannerData(clip.getItemAt(0).text.toString()))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The checks run in a fixed order. An open question swallows the scan with a warning beep. An
     * alert is dismissed and a pending lot dialog is confirmed, and the scan still continues.
     */
    override fun onScanner(scannerData: ScannerData?) {
        if (scannerData == null || scannerData.barcode.isEmpty()) return
        if (questionDialog != null && questionDialog!!.isShowing) {
            Voices.getInstance().play(R.raw.beepwarning)
            return
        }
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
        if (lotDialog != null && lotDialog!!.isShowing) {
            val btn = lotDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            btn?.performClick()
        }
        // While the box dialog is open, the scan becomes a new box code and the view moves inside
        // the new box. Nothing else happens with that scan.
        if (boxScanDialog != null && boxScanDialog!!.isShowing) {
            boxScanDialog!!.dismiss()
            val barcode = scannerData.barcode
            if (!createBox(barcode)) return // добавляем новый агрегат сюда
            hasChanges = true
            parentLot = ScannedLotDao().getEntityByIdLot(barcode) // получаем родителя, которого только что создали
            updateDetail() // обновляем шапку
            updateLotList() // обновляем список
            return
        }
        // When the code cannot be decoded, the entry from the lots table is used instead. If that
        // is also missing, the user is asked to scan marking codes.
        val lotDecode =
            Lots.parseLot(scannerData.barcode) // или получаем декод или формируем заглушку из базы
        val lotEntity = LotDao().getEntityByIdLot(scannerData.barcode)
        val lot: Lots.LotInfo
        when {
            lotDecode == null -> {
                val lotFromBase = lotEntity?.lotInfo()
                if (lotFromBase == null) {
                    alertDialog =
                        DialogExtentions.alert(this, R.string.alert_need_to_scan_lots)
                    return
                }
                lot = lotFromBase
            }

            TextUtils.isEmpty(lotDecode.GTIN) && lotEntity != null && !TextUtils.isEmpty(lotEntity.GTIN) -> {
                lotDecode.GTIN = lotEntity.GTIN // подставляем gtin из информации, если в декоде его нет
                lot = lotDecode
            }

            else -> lot = lotDecode
        }
        // Any lot already scanned in this document is handled here. The view jumps to that lot's
        // parent level.
        val scannedLotEntity = ScannedLotDao().getEntityBy(documentEntity.id, lot.idLot, null, null)
        if (scannedLotEntity != null) {
            parentLot = scannedLotEntity.parent()
            // A box is accepted when allowAcceptBox is set; otherwise the view opens inside the
            // box.
            if (scannedLotEntity.aggregation) { // нашли коробку
                if (documentEntity.preferences().allowAcceptBox) { // установлено принимать короба
                    ScannedLotDao().accept(scannedLotEntity) // принимаем короб
                    hasChanges = true
                } else parentLot = scannedLotEntity
            } else {
                ScannedLotDao().accept(scannedLotEntity) // принимаем марку
                hasChanges = true
            }
            updateDetail() // обновляем шапку
            updateLotList() // обновляем список
            // Scrolls only when the row is at the listed level. A box opened as the parent is not
            // a row in its own list.
            if (!scannedLotEntity.aggregation ||
                documentEntity.preferences().allowAcceptBox
            ) {
                scrollToLot(scannedLotEntity.id)
            }
        } else {
            // A GTIN must belong to the detail's goods barcode. An empty GTIN skips this check.
            if (!StringUtils.isEmpty(lot.GTIN)) {
                if (!GoodsDao().checkBarcodeGtin(detailEntity.goodsEntity().barcode, lot.GTIN)) {
                    alertDialog =
                        DialogExtentions.alert(this, R.string.alert_lot_bad_sku)
                    return
                }
            }
            if (documentEntity.vop.preferences.allowNewLot) {
                // A code recorded as a box in the lots table is never appended, and no alert is
                // shown for it.
                if (lotEntity == null || !lotEntity.aggregation) {
                    appendLot(lot, detailEntity, parentLot?.idLot) // добавляем новую марку
                    // These refresh calls run immediately, possibly before the validation callback
                    // has inserted the lot. That callback refreshes the list again itself.
                    hasChanges = true
                    updateDetail() // обновляем шапку
                    updateLotList() // обновляем список
                }
            } else {
                alertDialog = DialogExtentions.alert(
                    this,
                    R.string.alert_adding_new_lot_is_not_allowed
                )
            }
        }
    }

    /**
     * Calls function at most once. It calls with nulls when the document preference or the lot's
     * onlineValidate flag is off, or when neither service is enabled. EZ is used whenever it is
     * enabled, and A1 only when EZ is off. With a service, function runs only if the user allows
     * continuing in the lot dialog. An error response or a declined dialog means the lot is not
     * stored.
     */
    private fun validateLotOnline(
        lotInfo: Lots.LotInfo,
        function: (Int?, String?, Lot?) -> Unit
    ) {
        if (documentEntity.vop.preferences.onlineLotValidate && lotInfo.onlineValidate) {
            val marking = Preferences.marking
            val ezService = marking.ez
            if (ezService.enabled || marking.a1.enabled) {
                // A call made while a request is pending returns without invoking function, so
                // that scan stores nothing.
                if (stopScanner) return
                stopScanner = true
                if (ezService.enabled) {
                    val lotsApi = LotsApi(this, ezService.login, ezService.password)
                    val lotsRequest = LotsRequest()
                    lotsRequest.labels = listOf(lotInfo.idLot!!)
                    lotsApi.executeLotsInfo(lotsRequest) { response ->
                        if (response is LotsResponse) {
                            // Only the first label is read, because the request carries exactly
                            // one code.
                            val lot = response.labels!![0]
                            lotDialog = DialogExtentions.dialogWithLotEz(
                                this@MarkingActivityBy,
                                detailEntity.goodsEntity(),
                                lot
                            ) { _: DialogInterface?, allowContinueScan: Boolean ->
                                if (documentEntity.vop.preferences.banInvalidLot) {
                                    // function runs only when allowContinueScan is true.
                                    if (!allowContinueScan) return@dialogWithLotEz
                                }
                                if (allowContinueScan) {
                                    function.invoke(
                                        if (lot.status != null) lot.status!!.code else null,
                                        if (lot.status != null) lot.status!!.message else null,
                                        null
                                    )
                                }
                            }
                        } else if (response is ErrorResponse) {
                            alertDialog = DialogExtentions.alert(
                                this@MarkingActivityBy,
                                R.string.lot_validation,
                                response.toString(),
                                null
                            )
                        }
                        // The flag is cleared when the response arrives, before the user answers
                        // the lot dialog.
                        stopScanner = false
                    }
                    return
                }
                if (marking.a1.enabled) {
                    val lotsRequest = by.ellazo.marking.a1.api.model.LotsRequest()
                    lotsRequest.codes = listOf(lotInfo.idLot!!)
                    by.evmetia.tsd.marking.a1.LotsApi(this, marking.a1.login, marking.a1.password, marking.a1.UID, lotsRequest).execute { response ->
                        if (response is by.ellazo.marking.a1.api.model.LotsResponse) {
                            // As with EZ, only the first returned code is read, because one code
                            // was sent.
                            val lot = response.codes!![0]
                            lotDialog = DialogExtentions.dialogWithLotA1(
                                this@MarkingActivityBy,
                                detailEntity.goodsEntity(),
                                lot
                            ) { _: DialogInterface?, allowContinueScan: Boolean ->
                                if (allowContinueScan) function.invoke(lot.status?.code, lot.status?.note, lot)
                            }
                        } else if (response is by.ellazo.marking.a1.api.model.ErrorResponse) {
                            alertDialog = DialogExtentions.alert(
                                this@MarkingActivityBy,
                                R.string.lot_validation,
                                response.toString(),
                                null
                            )
                        }
                        stopScanner = false
                    }
                }
                return
            }
        }
        function.invoke(null, null, null)
    }

    /**
     * The button is hidden when the current level has no non-box lots, including when it is empty.
     * It shows when the threshold is positive and the accepted count has reached it, for example a
     * threshold of 3 with 3 accepted.
     */
    private fun validateTrustAcceptButton() {
        binding.buttonTrustAccept.visibility = View.GONE
        val data = data
        if (data != null &&
            data.stream().filter { o -> !o.aggregation }.count() == 0L
        ) return
        val trustScanCount = getTrustScanCount(detailEntity)
        if (trustScanCount > 0 && acceptedLotsCount() >= trustScanCount)
            binding.buttonTrustAccept.visibility = View.VISIBLE
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding is inflated before super.onCreate.
        binding = ActivityMarkingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.activity_marking)
        documentEntity = Preferences.documentEntity!!
        // A missing extra falls back to id 0.
        detailEntity = DocumentDetailDao().getEntityById(intent.getLongExtra("idDetail", 0))
        binding.listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        binding.buttonTrustAccept.visibility = View.GONE
        binding.buttonTrustAccept.setOnClickListener { onTrustAccept() }
        binding.buttonCreateBox.visibility = if (documentEntity.vop.preferences.allowCreateBox) View.VISIBLE else View.GONE
        // The invitation dialog stays referenced in boxScanDialog, so the next scan is treated as
        // a box code.
        binding.buttonCreateBox.setOnClickListener {
            boxScanDialog = DialogExtentions.dialogWithScanInvitation(
                this,
                "Сканируйте код короба",
                true
            )
        }
        binding.fabMenuBox.visibility = View.GONE
        updateDetail() // обновляем шапку
        updateAcceptedCountText()
        updateLotList()
        // Tapping a box row opens that box. Taps on plain lots are ignored.
        binding.listView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val e = adapter?.getItem(position) as ScannedLotEntity?
            if (e != null && e.aggregation) {
                parentLot = e
                updateDetail() // обновляем шапку
                updateLotList() // обновляем список
            }
        }
    }

    /**
     * Only passes the result through to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        /**
         * The detail's own percent is used when it is positive; otherwise the document preference
         * is used. The result is 0 when trust acceptance is disabled for the document.
         */
        private fun getTrustAcceptPercent(de: DocumentDetailEntity): Double {
            return if (de.documentEntity().preferences().allowTrustAccept) {
                val percent = de.documentEntity().preferences().trustAcceptPercent
                if (de.trustAcceptPercent > 0) de.trustAcceptPercent else percent
            } else 0.0
        }

        /**
         * The base is quantity in Santa mode and quantityOrder otherwise, and the result is
         * rounded up. For example, a quantityOrder of 25 at 10 percent gives 2.5, which becomes
         * 3.0.
         */
        fun getTrustScanCount(detailEntity: DocumentDetailEntity): Double {
            val percent = getTrustAcceptPercent(detailEntity)
            if (percent > 0) {
                return ceil((if (Preferences.isSanta) detailEntity.quantity else detailEntity.quantityOrder) / 100 * percent)
            }
            return 0.0
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
