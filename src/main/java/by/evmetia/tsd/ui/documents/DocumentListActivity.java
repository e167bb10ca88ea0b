/*
 * Lists stored documents and runs the actions a user picks on them. onResume, the search box, the
 * archive switch and most actions all call fetchData, which queries DocumentDao filtered by the
 * processed flag and rebuilds the adapter through onRefreshData. Checking a row puts its
 * operation's flag bits in the action mode tag, and onPrepareActionMode reads them to show or hide
 * export and lot-cancel items. Unloading goes from a confirmation dialog through
 * confirmUnloadDocument's checks into unloadDocument, which uses TeamWork, LsfObmen or file export
 * and archives the document once the server succeeds.
 */
package by.evmetia.tsd.ui.documents;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import by.evmetia.tsd.BluetoothPrinter;
import by.evmetia.tsd.Printer;
import by.evmetia.tsd.R;
import by.evmetia.tsd.TCPPrinter;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.modules.FlowerShop;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.obmen.Obmen;
import by.evmetia.tsd.ui.obmen.lsfusion.LsfObmen;
import by.evmetia.tsd.ui.obmen.lsfusion.ObmenType;
import by.evmetia.tsd.ui.obmen.lsfusion.TeamWork;
import by.evmetia.tsd.ui.obmen.lsfusion.TeamWorkExecutor;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

public class DocumentListActivity extends ListActivity {

	/**
	 * Result of the latest fetchData query; it stays null until the first fetch, and onRefreshData
	 * then installs no adapter.
	 */
	private List<DocumentEntity> mData = null;

	/**
	 * Rebuilt from mData on every refresh, so positions and items read from it always match the
	 * last query.
	 */
	private DocumentListAdapter mAdapter = null;

	/**
	 * Archive toggle created in onPrepareOptionsMenu; while it is null, fetchData treats the view
	 * as unprocessed documents.
	 */
	private SwitchCompat mSwitchProcessed;

	@Override
	public boolean onQueryTextChange(String strSearch) {
		// Without search text, where and params stay null and fetchData lists every document for
		// the current archive state.
		String where = null;
		List<String> execParams = null;		
		if (strSearch != null && !strSearch.isEmpty()) {
			execParams = new ArrayList<>();
			// Wraps the upper-cased text in % wildcards for a substring match, e.g. "ab" gives
			// "%AB%".
			execParams.add("%" + strSearch.toUpperCase() + "%");
			where = "IFNULL(dok.num,'') || IFNULL(ana.naim,'') like ?";
		}
		fetchData(where, execParams);
		return super.onQueryTextChange(strSearch);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.activity_documents_title);

		FloatingActionButton fab = findViewById(R.id.fab);

		fab.setImageResource(R.drawable.ic_action_add);
		fab.show();
		// Opens DocumentActivity without an id extra, unlike the edit action.
		fab.setOnClickListener(v -> {
			Intent intent = new Intent(this, DocumentActivity.class);
			startActivity(intent);
		});
		getListView().setChoiceMode(4);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		getMenuInflater().inflate(R.menu.processed, menu);
		getMenuInflater().inflate(R.menu.join, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.file_export, menu);
		mode.getMenuInflater().inflate(R.menu.unload, menu);
		mode.getMenuInflater().inflate(R.menu.delete, menu);

		// Archived documents get only restore, and only when settings allow it; open documents get
		// cancel-lot, lock and edit instead.
		if (mSwitchProcessed.isChecked()) {
			if (Preferences.general.allowRestoreDocuments) {
				mode.getMenuInflater().inflate(R.menu.undo, menu);
			}
		}
		else {
			mode.getMenuInflater().inflate(R.menu.cancel_lot, menu);
			mode.getMenuInflater().inflate(R.menu.lock, menu);
			mode.getMenuInflater().inflate(R.menu.edit, menu);
		}

		if (Preferences.printer.enable && Preferences.printer.directPrinting) {
			getMenuInflater().inflate(R.menu.print_ticket, menu);
		}

		return super.onCreateActionMode(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The tag holds the checked document's operation flags as one long, so bits 32 and 33 lie
		// in its upper half; a null tag gives 0 and hides both items.
		BitSet flags = BitSet.valueOf(new long[]{ (Long)mode.getTag() == null ? 0 : (Long)mode.getTag() } );

		MenuItem item_action_file_export =  menu.findItem(R.id.action_file_export);
		if (item_action_file_export != null) {
			item_action_file_export.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// Export shows only when bit 33 of the operation flags is set.
			item_action_file_export.setVisible(flags.get(33));
		}
		MenuItem item_action_cancel_lot =  menu.findItem(R.id.action_cancel_lot);
		if (item_action_cancel_lot != null) {
			// Cancel-lot shows only when bit 32 is set.
			item_action_cancel_lot.setVisible(flags.get(32));
		}

		MenuItem item_action_delete = menu.findItem(R.id.action_delete);
		if (item_action_delete != null) {
			item_action_delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		MenuItem item_action_undo = menu.findItem(R.id.action_undo);
		if (item_action_undo != null) {
			item_action_undo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		MenuItem item_action_lock = menu.findItem(R.id.action_lock);
		if (item_action_lock != null) {
			item_action_lock.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		MenuItem item_action_unload = menu.findItem(R.id.action_unload);
		if (item_action_unload != null) {
			item_action_unload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		MenuItem item_action_edit = menu.findItem(R.id.action_edit);
		if (item_action_edit != null) {
			item_action_edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		MenuItem item_action_print_ticket = menu.findItem(R.id.action_print_ticket);
		if (item_action_print_ticket != null) {
			item_action_print_ticket.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onPrepareActionMode(mode, menu);
	}


	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// Only the first checked position is used, so every action works on a single document even
		// when several rows are checked.
		List<Integer> checkedItemPositions = getListView().getCheckedPositions();

		if (checkedItemPositions.isEmpty()) {
			return true;
		}

		int selectedItemPosition = checkedItemPositions.get(0);

		DocumentEntity documentEntity = (DocumentEntity) mAdapter.getItem(selectedItemPosition);

		if (documentEntity == null) {
			return true;
		}

		int actionId = item.getItemId();

		// A document still open (closed is 0) cannot be deleted, unloaded or exported; the user is
		// told to close it first.
		if (documentEntity.closed == 0 && (actionId == R.id.action_delete || actionId == R.id.action_unload || actionId == R.id.action_file_export)) {
			DialogExtentions.alert(DocumentListActivity.this, R.string.warning, R.string.alert_document_must_be_closed);
			return true;
		}

		// Edit, unload and export need the document's operation; if it is missing, the message
		// shows the stored idVop.
		if (documentEntity.vop == null && (actionId == R.id.action_edit || actionId == R.id.action_unload || actionId == R.id.action_file_export)) {
			DialogExtentions.alert(DocumentListActivity.this, String.format(getString(R.string.document_operation_not_found), documentEntity.idVop));
			return true;
		}

		if (actionId == R.id.action_delete) {

			DialogExtentions.dialogDeleteDocument(this,
				() -> {
					// With linked order numbers and order-status sending on, the status is sent
					// first and the delete runs only in that callback; otherwise the delete is
					// immediate.
					if (!TextUtils.isEmpty(documentEntity.numberOrders) && Preferences.online.enable && Preferences.online.sendOrderStatus) {
						LsfObmen obmen = new LsfObmen(this);

						String orders = documentEntity.numberOrders;
						ContentValues values = new ContentValues();

						values.put("idDocument", documentEntity.id);
						values.put("vop", documentEntity.idVop);
						values.put("status", 2);
						values.put("orders", orders);


						obmen.sendOrderStatus(values, () -> {
							onDelete(documentEntity.id);
						});

						return;
					}

					onDelete(documentEntity.id);
					return;
				}
			);
		}
		else if (actionId == R.id.action_unload) {

			DialogExtentions.question(DocumentListActivity.this,
				R.string.warning,
				R.string.question_unload_document,
				di -> {

					// Asks once more when fewer labels were checked than expected, e.g. labelCount
					// 10 and detailsCount 7; a null or zero labelCount skips this question.
					if (documentEntity.labelCount != null && documentEntity.labelCount > 0 && documentEntity.detailsCount < documentEntity.labelCount) {

						String message = String.format("Необходимо проверить - <b>%d</b> ценников.<br>Проверено - <b>%d</b><br>Продолжить выгрузку?",
								documentEntity.labelCount, documentEntity.detailsCount);

						DialogExtentions.question(DocumentListActivity.this, R.string.warning,
								message, di_details -> {
									confirmUnloadDocument(documentEntity);
								}
						);

					}
					else {
						confirmUnloadDocument(documentEntity);
					}
				}
			);
		}
		else if (actionId == R.id.action_file_export) {

			Obmen.exportDocument(this, ObmenType.XML, documentEntity.id);

		}
		else if (actionId == R.id.action_lock) {
			closeDocument(documentEntity);
		}
		else if (actionId == R.id.action_undo) {
			new DocumentDao().restoreDocument(documentEntity.id);
			fetchData(null, null);
		}
		else if (actionId == R.id.action_cancel_lot) {

			DialogExtentions.question(DocumentListActivity.this,
				R.string.alert,
				R.string.question_cancel_lot
				, di -> {
					// After resetting, the list is refetched and the adapter rebuilt, so the row
					// is found again by document id and scrolled into view.
					documentEntity.resetLotsStatus();
					long selectedId = documentEntity.id;
					fetchData(null, null);
					int position = mAdapter.getItemPosition(selectedId);
					getListView().scrollToPosition(position);
				}
			);

		}
		else if (actionId == R.id.action_print_ticket) {
			printTicket(documentEntity);
		}
		else if (actionId == R.id.action_edit) {
			Intent intent = new Intent(DocumentListActivity.this, DocumentActivity.class);

			intent.putExtra("id", documentEntity.id);
			startActivity(intent);
		}

		return super.onActionItemClicked(mode, item);
	}

	/**
	 * Runs the checks before unloading; each check that finds a problem either stops with an error
	 * or asks and then calls unloadDocument directly, so later checks are skipped.
	 */
	public void confirmUnloadDocument(DocumentEntity documentEntity) {

		List<DocumentDetailEntity> details = documentEntity.details();

		// With no detail list, it returns without any message.
		if (details == null) {
			return;
		}

		if (Preferences.isOstrov() && documentEntity.preferences().isOrder) {
			// Any line with less quantity than ordered counts as an incompletely assembled order.
			DocumentDetailEntity detail = details.stream().filter(p -> p.quantity < p.quantityOrder).findAny().orElse(null);
			if (detail != null) {
				DialogExtentions.question(
					DocumentListActivity.this,
					R.string.warning,
					R.string.question_confirm_order_is_not_fully_assembled,
					di -> {
						unloadDocument(documentEntity);
					}
				);

				return;
			}
		}

		// Lot counting applies only when the document's settings enable both marking and the
		// lot-count check.
		if (documentEntity.preferences().isMarking && documentEntity.preferences().checkItemLotsCount) {

			boolean notAllLotsScanned = false;

			for (DocumentDetailEntity detail : details) {
				// проверяем только маркируемый товар
				if (detail.goodsEntity() != null && detail.goodsEntity().flag.isMarked()) {
					ScannedLotDao dao = new ScannedLotDao();

					// The number of accepted scanned lots must equal the line quantity; the first
					// mismatch ends the loop.
					if (dao.getAcceptedCount(detail.id) != detail.quantity) {
						notAllLotsScanned = true;
						break;
					}
				}
			}

			if (notAllLotsScanned) {

				// For this build, and for documents whose settings ban the difference, a lot
				// mismatch blocks unloading; otherwise the user may confirm and go on.
				if (Preferences.isSanta()) {
					DialogExtentions.error(
						DocumentListActivity.this,
						R.string.warning,
						R.string.not_all_lots_scanned, null
					);

					return;
				}

				if (documentEntity.preferences().banUnloadDocumentWithLotCountDiff) {
					DialogExtentions.error(
						DocumentListActivity.this,
						R.string.warning,
						R.string.not_all_lots_scanned, null
					);

					return;
				}

				DialogExtentions.question(
					DocumentListActivity.this,
					R.string.warning,
					R.string.question_confirm_not_all_lots_scanned,
					di -> {
						unloadDocument(documentEntity);
					}
				);


				return;
			}
		}

		// выгрузка
		unloadDocument(documentEntity);
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		super.onItemCheckedStateChanged(mode, position, id, checked);

		// The tag is cleared on every change, so it reflects only the row just checked; unchecking
		// leaves it null and invalidate then hides the flag-driven items.
		mode.setTag(null);

		if (position > -1 && checked) {
			DocumentEntity document = (DocumentEntity) mAdapter.getItem(position);
			if (document != null && document.vop != null) {
				mode.setTag(document.vop.flags);
			}
		}

		// Triggers onPrepareActionMode so menu visibility follows the new tag.
		mode.invalidate();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		super.onItemClick(adapterView, view, position, id);

		DocumentEntity document = (DocumentEntity) mAdapter.getItem(position);

		if (document == null) {
			return;
		}

		if (document.vop == null) {
			DialogExtentions.alert(DocumentListActivity.this, String.format(getString(R.string.document_operation_not_found), document.idVop));
			return;
		}

		Intent intent = new Intent(DocumentListActivity.this, DocumentItemsActivity.class);

		// Passes the adapter's row id, whereas edit passes documentEntity.id.
		intent.putExtra("id", id);

		startActivity(intent);
	}

	@Override
	public void onRefreshData() {
		super.onRefreshData();
		// A new adapter is built each time; when mData is null the list gets a null adapter.
		mAdapter = null;
		if (mData != null) {
			mAdapter = new DocumentListAdapter(DocumentListActivity.this, mData);
		}
		getListView().setAdapter(mAdapter);

		if (getListView().getAdapter() != null) {
			((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		fetchData(null, null);
	}

	/**
	 * Заполнение данных в адптер
	 *
	 * @param sqlWhere   предложение where для sql-запроса
	 * @param execParams параметры для подстановки вместо "?"
	 */
	@Override
	public void fetchData(String sqlWhere, List<String> execParams) {
		super.fetchData(sqlWhere, execParams);
		// The default "1=1" makes the appended "and processed=?" valid when no filter is given.
		if (TextUtils.isEmpty(sqlWhere)) {
			sqlWhere = "1=1";
		}

		List<String> params = new ArrayList<>();

		if (execParams != null) {
			params.addAll(execParams);
		}

		// The processed value goes last in params so it lines up with this final placeholder; a
		// search of "ab" yields params ["%AB%", "0"] with the switch off.
		sqlWhere += " and processed=?";
		params.add(mSwitchProcessed != null && mSwitchProcessed.isChecked() ? "1" : "0");

		DocumentDao document = new DocumentDao();
		mData = document.getEntities(sqlWhere, params.toArray(new String[0]), null, null, "dv", null);
		onRefreshData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_join) {
			// Fetches shared documents from the server, shows them in a picker, creates the chosen
			// one locally, and refetches the list on success.
			TeamWork teamWork = new TeamWork(DocumentListActivity.this);
			teamWork.getDocumentList(new TeamWorkExecutor.OnTeamWorkListener() {
				@Override
				public void onError(String errorMessage, String code) {
					DialogExtentions.error(DocumentListActivity.this, R.string.warning, errorMessage, null);
				}

				@Override
				public void onSuccess(ByteArrayOutputStream cmd) {

					DialogExtentions.dialogWithTeamWorkDocuments(
						DocumentListActivity.this,
						cmd.toString(),
						(dialog, entity) -> {

							logger.info(entity);

							DocumentActivity activity = new DocumentActivity();

							activity.createDocument((DocumentEntity)entity, new DocumentActivity.OnCreateDocumentListener() {
								@Override
								public void onError(String message) {
									logger.error(message);
									DialogExtentions.error(DocumentListActivity.this, R.string.warning, message, null);
								}

								@Override
								public void onSuccess() {
									DocumentListActivity.this.fetchData(null, null);
								}
							});
						}
					);
				}
			});
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.action_processed);
		// A fresh switch view is set on each call, so the archive view starts unchecked every time
		// the menu is prepared.
		menuItem.setActionView(R.layout.switch_layout);
		FrameLayout rootView = (FrameLayout) menuItem.getActionView();
		mSwitchProcessed = rootView.findViewById(R.id.switchForActionBar);
		mSwitchProcessed.setChecked(false);

		mSwitchProcessed.setText(getResources().getString(R.string.action_archive));

		// The listener is attached after setChecked(false), so that reset does not itself trigger
		// a fetch.
		mSwitchProcessed.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
			fetchData(null, null);
		});

		menu.findItem(R.id.action_processed).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toggles the lock: a document with closed equal to 1 is unlocked, any other value locks it.
	 */
	private void closeDocument(DocumentEntity table) {
		boolean value = false;
		if (table.closed != 1) {
			value = true;
		}

		DocumentDao dao = new DocumentDao();
		dao.lockDocument(table.id, value);

		fetchData(null, null);
	}

	public void unloadDocument(DocumentEntity docEntity) {

		DocumentDetailDao detailDao = new DocumentDetailDao();

		// A null detail list is reported to the user as an empty document and nothing is sent.
		List<DocumentDetailEntity> details = detailDao.getEntitiesByIdDocument(docEntity.id);

		if (details == null) {
			DialogExtentions.alert(DocumentListActivity.this, "Документ пуст!");
			return;
		}

		if (Preferences.online.enable) {

			// Shared documents are closed through TeamWork instead of LsfObmen; they are archived
			// on success or when the server reports another user already closed them.
			if (docEntity.teamWork == 1) {
				TeamWork teamWork = new TeamWork(DocumentListActivity.this);

				teamWork.closeDocument(docEntity, new TeamWorkExecutor.OnTeamWorkListener() {
					@Override
					public void onError(String errorMessage, String code) {
						// DOCUMENT_ALREADY_CLOSED archives the document; any other error is shown.
						if (code != null && code.equalsIgnoreCase("DOCUMENT_ALREADY_CLOSED")) {

								DialogExtentions.alert(DocumentListActivity.this, R.string.warning, R.string.alert_document_already_closed_another_user,
										di -> {
											// Archiving waits until the user dismisses the alert,
											// then the list is refetched.
											new DocumentDao().archiveDocument(docEntity.id);
											fetchData(null, null);
										});
						}
						else {
							DialogExtentions.error(DocumentListActivity.this, R.string.warning, errorMessage, null);
						}
					}

					@Override
					public void onSuccess(ByteArrayOutputStream cmd) {
						DialogExtentions.alert(DocumentListActivity.this, R.string.warning, R.string.alert_document_unloaded);
						new DocumentDao().archiveDocument(docEntity.id);
						fetchData(null, null);
					}
				});


				return;
			}

			// For operation "99" in this build, the document date is set to now and saved before
			// sending.
			if (Preferences.isFlowerShop() && docEntity.vop.idVop.equals("99")) {
				docEntity.date = new Date();

				DocumentDao aDao = new DocumentDao();
				aDao.update(docEntity, docEntity.id);
			}

			LsfObmen lsfObmen = new LsfObmen(DocumentListActivity.this);

			// The document is archived and the list refetched only in the success callback.
			lsfObmen.unloadDocument(docEntity.id, () -> {
				DocumentDao dao = new DocumentDao();
				dao.archiveDocument(docEntity.id);
				fetchData(null, null);
			});
		}
		else {
			// Offline, the document is exported with the configured exchange type and is not
			// archived here.
			Obmen.exportDocument(this, Preferences.obmen.type, docEntity.id);
		}
	}

	public void onDelete(long id) {
		DocumentDao dao = new DocumentDao();
		// Removes the document together with its linked records, then refreshes the list.
		dao.deleteWithLinks(id);
		fetchData(null, null);
	}

	private void printTicket(DocumentEntity document) {
		String idVop = null;
		if (document != null && document.vop != null) {
			idVop = document.vop.idVop;
		}

		// Without an operation id nothing is printed and only a log line is written.
		if (idVop == null) {
			logger.error("idVop is null");
			return;
		}

		// цветы
		if (Preferences.isFlowerShop() && idVop.equals("99")) {
			FlowerShop.INSTANCE.printBouquetTicket(this, document, null);
			return;
		}

		// The printer is chosen once, before the dialogs, and both dialog callbacks use it.
		Printer printer = Preferences.printer.useBluetooth ? new BluetoothPrinter(DocumentListActivity.this) : new TCPPrinter(DocumentListActivity.this);

		DialogExtentions.question(this, R.string.warning, "На печать будут отправлены все позиции документа!<br><br>Отправить документ на печать?", (di)->{

				DialogExtentions.dialogWithSelectTicket(this, (di_ticket, key) -> {

					AnaDao ticketDao = new AnaDao();

					// The picked ticket key selects the ticket template stored with the AnaEntity.
					AnaEntity ticket = ticketDao.getEntityByAna(key.key);

					StringBuilder data = new StringBuilder();

					for (DocumentDetailEntity entity: document.details()) {
						// Appends one skuTicket output per detail line, passing the line quantity
						// cast to int, and sends the combined text in a single print call.
						data.append(printer.skuTicket(ticket.ticket, entity.goodsEntity(), (int)entity.quantity));
					}

					printer.print(data.toString(), null);
				});

			}
		);
	}
}
