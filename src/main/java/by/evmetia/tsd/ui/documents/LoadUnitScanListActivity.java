/*
 * Runs a screen that scans load units: it takes a parcelable list of units and the order numbers
 * from the intent and lists them. A scanned or pasted barcode that matches a unit
 * case-insensitively marks it scanned, stamps its first scan date and records the scan through
 * UnitLoadDao. In best-prices mode the OK action needs at least one scanned unit, and when
 * something changed it sends the dated units as JSON to CheckUnitLoadExecutor, whose success marks
 * them confirmed. The list goes back to the caller as the "items" extra with RESULT_OK.
 */
package by.evmetia.tsd.ui.documents;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.UnitLoadDao;
import by.evmetia.tsd.databinding.ActivityScanLoadunitBinding;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.Voices;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.obmen.lsfusion.CheckUnitLoadExecutor;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadUnitScanListActivity extends BaseActivity {

	/**
	 * Shared with the adapter, so changes made in updateLoadUnit appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<ItemLoadUnit> items = null;
	private ActivityScanLoadunitBinding binding;
	private LoadUnitScanAdapter adapter = null;
	private String orderNumbers = null;
	/**
	 * Set only when a unit receives its first scan date here; it decides whether back asks for
	 * confirmation and whether OK sends a check.
	 */
	private boolean hasChanged = false;

	@Override
	public void onBackPressed() {
		// With unsent scans in best-prices mode, only a confirmed answer leaves, through the base
		// onBackPressed, and this branch sets no result; otherwise the list is returned with
		// RESULT_OK.
		if(Preferences.isBestPrices() && hasChanged) {
			DialogExtentions.question(this, R.string.warning, R.string.question_exit_without_check_unitload, dialog -> {
				LoadUnitScanListActivity.super.onBackPressed();
			});
		} else {
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("items", items);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		binding = ActivityScanLoadunitBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		super.onCreate(savedInstanceState);

		setTitle("Грузовые единицы");

		Intent intent = getIntent();
		// The caller must supply "items", because updateScannedText reads its size right away.
		items = intent.getParcelableArrayListExtra("items");
		orderNumbers = intent.getStringExtra("orderNumbers");

		adapter = new LoadUnitScanAdapter(this, items);
		binding.listView.setAdapter(adapter);

		updateScannedText();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(Preferences.isBestPrices()) {
			// The OK button appears only in best-prices mode, the only mode in which okActivity
			// validates anything.
			createOkButton(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void finishActivity() {
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("items", items);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void okActivity() {
		if(Preferences.isBestPrices() && items != null && !items.isEmpty()) {
			// If no unit has been scanned, an error dialog is shown and the screen stays open.
			long scanned = items.stream().filter(x -> x.scanned).count();
			if(scanned == 0) {
				DialogExtentions.error(this, R.string.warning, R.string.need_to_scan_unitload, null);
				return;
			}
			// With no unit newly dated in this screen, no server check is made and the list is
			// returned at once.
			if(!hasChanged) {
				finishActivity();
				return;
			}
			try {
				JSONObject json = new JSONObject();
				// With a single String argument, String.join returns that string unchanged, so
				// "12,15" stays "12,15".
				json.put("orderNumber", orderNumbers != null ? String.join(",", orderNumbers) : null);

				JSONArray jUnits = new JSONArray();
				// Every unit with a scanDate is sent, including dates that came in through the
				// intent, each as barcode, code and an ISO 8601 date.
				items.stream().filter(x -> x.scanDate != null).forEach(unit -> {
					JSONObject jLoadUnit = new JSONObject();
					try {
						jLoadUnit.put("barcode", unit.barcode);
						jLoadUnit.put("code", unit.code);
						jLoadUnit.put("scanDate", unit.scanDate == null ? null : DateExtentions.toString(unit.scanDate, DateExtentions.FORMAT_ISO_8601));
						jUnits.put(jLoadUnit);
					} catch (JSONException e) {
						logger.error(e.toString());
						DialogExtentions.error(this, R.string.warning, e.toString());
					}
				});

				json.put("units", jUnits);
				CheckUnitLoadExecutor checker = new CheckUnitLoadExecutor();
				// On error, a dialog and a warning beep leave the screen open; on success, the
				// same dated units are marked confirmed and the list is returned.
				checker.execute(this, json.toString(), new CheckUnitLoadExecutor.OnCheckUnitLoadListener() {
					@Override
					public void onError(String string) {
						DialogExtentions.error(LoadUnitScanListActivity.this, R.string.warning, string, null);
						Voices.getInstance().play(R.raw.beepwarning);
					}

					@Override
					public void onSuccess() {
						Voices.getInstance().play(R.raw.success);
						items.stream().filter(x -> x.scanDate != null).forEach(x -> {
							x.confirmed = true;
						});
						finishActivity();
					}
				});
			} catch (Exception e) {
				logger.error(e.toString());
				DialogExtentions.error(this, R.string.warning, e.toString());
			}
		} else {
			finishActivity();
		}
	}

	/**
	 * Shows the scanned count over the total, for example "3 из 10".
	 */
	private void updateScannedText() {
		long scanned = items.stream().filter(x -> x.scanned).count();
		binding.accepted.setText(String.format("%d из %d", scanned, items.size()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.action_ok) {
			okActivity();
		} else if(id == R.id.action_text_from_clipboard) {
			// A plain-text primary clip's first item is handled by onScanner in the same way as a
			// hardware scan.
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip()) {
				final ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
				final ClipData clipData = clipboard.getPrimaryClip();
				if (clipData != null && clipDescription != null && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					if(!TextUtils.isEmpty(clipData.getItemAt(0).getText().toString())) {
						onScanner(new ScannerData(clipData.getItemAt(0).getText().toString()));
					}
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScanner(final ScannerData scannerData) {
		super.onScanner(scannerData);

		if(scannerData != null) {
			// Compares barcodes case-insensitively, so "abc" matches "ABC"; an unmatched code
			// plays a warning, and the list and counter refresh in both cases.
			ItemLoadUnit item = items.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.barcode, scannerData.barcode))
				.findAny()
				.orElse(null);
			if(item != null) {
				updateLoadUnit(item);
			} else {
				Voices.getInstance().play(R.raw.beepwarning);
			}
			((BaseAdapter)binding.listView.getAdapter()).notifyDataSetChanged();
			updateScannedText();
		}
	}

	/**
	 * A repeat scan keeps the first scan date and leaves hasChanged as it is, but it still sets
	 * scanned, confirms the scan in the database and plays the success sound.
	 */
	void updateLoadUnit(final ItemLoadUnit unit) {
		if(unit.scanDate == null) {
			unit.scanDate = new Date();
			hasChanged = true;
		}
		unit.scanned = true;
		UnitLoadDao dao = new UnitLoadDao();
		dao.confirmScan(null, unit.barcode, true);
		Voices.getInstance().play(R.raw.success);
	}
}
