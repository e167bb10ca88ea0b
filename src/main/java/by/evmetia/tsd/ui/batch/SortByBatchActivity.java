/*
 * Lets the user split a quantity for one barcode across that barcode's batches and hands the split
 * back to the caller. onCreate reads the barcode, a JSON map of batch code to quantity and the
 * total quantity from the intent, and sets up two numeric fields. loadData then fetches the
 * batches, and updateList writes the saved quantities into them and attaches a BatchAdapter. Edits
 * in the adapter fire changeListener, which refreshes the totals. The OK action returns the
 * positive allocations as JSON plus the overall quantity, and the reset action zeroes every
 * allocation.
 */
package by.evmetia.tsd.ui.batch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import by.evmetia.tsd.ui.global.activities.ListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dao.BatchDao;
import data.Batch;
import filters.DecimalInputFilter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lsfusion.bcs.R;

public class SortByBatchActivity extends ListActivity {
    private EditText quantityInput;
    private EditText totalInput;
    /**
     * barcode, batchJson and quantity come from the intent extras and stay null, null and 0 when
     * there are none.
     */
    private String barcode;
    private String batchJson;
    private BatchAdapter adapter;
    /**
     * Stays null until loadData fills it; updateList writes the saved quantities into these
     * objects and gives the same list to the adapter.
     */
    private List<Batch> items = null;
    private double quantity = 0;

    // Shows the not yet allocated rest and the allocated total
    private void updateTotals() {
        // Returns early until updateList has built an adapter, which is why onCreate calls
        // loadData first.
        if(adapter == null) return;
        double all = 0;
        double rest = quantity;
        for (Batch item : items) {
            all += item.quantity;
            rest -= item.quantity;
        }
        // With quantity 10 and allocations 3 and 4, the rest is 3 and the total 7; allocations of
        // 6 and 7 give a rest of -3, shown as 0, and a total of 13.
        if(rest < 0) rest = 0;
        if(quantityInput != null) quantityInput.setText(String.valueOf(rest));
        if(totalInput != null) totalInput.setText(String.valueOf(all));
    }

    /**
     * Passed to every new BatchAdapter so that a changed row recomputes the totals.
     */
    BatchAdapter.OnChangeListener changeListener = new BatchAdapter.OnChangeListener() {
        @Override
        public void onChange() {
            updateTotals();
        }
    };

    @Override
    protected void loadData(String filter, List<String> params) {
        super.loadData(filter, params);
        if (TextUtils.isEmpty(filter)) {
        }
        List<String> cmd = new ArrayList<>();
        if (params != null)
            cmd.addAll(params);
        // Batches for the current barcode are reloaded newest first, before updateList applies the
        // saved quantities.
        items = new BatchDao().selectByBarcode(barcode, "date DESC");
        updateList();
    }

    @Override
    public void updateList() {
        super.updateList();
        Map<String, Double> batch = new HashMap<>();
        // An empty or missing batch extra leaves the map empty, so every batch keeps the quantity
        // it was loaded with.
        if (!TextUtils.isEmpty(batchJson)) {
            try {
                JSONObject jsonBatch = new JSONObject(batchJson);
                String key;
                Iterator<String> iterator = jsonBatch.keys();
                while (iterator.hasNext()) {
                    key = iterator.next();
                    // Values are parsed through their text, so both numbers and strings such as
                    // "3.0", which the OK action writes, are accepted.
                    batch.put(key, Double.valueOf(jsonBatch.get(key).toString()));
                }
            } catch (JSONException ex) {
                // On malformed JSON the parser message is shown, and the list still appears with
                // the loaded quantities.
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        for (Batch item : items) {
            if (batch.containsKey(item.code))
                item.quantity = batch.get(item.code);
        }
        // A fresh adapter is created on every call; it stays null when there are no items, and
        // both menu actions treat that as nothing to edit.
        adapter = null;
        if (items != null)
            adapter = new BatchAdapter(this, items, changeListener);
        getListView().setAdapter(adapter);
        if (getListView().getAdapter() != null) {
            BaseAdapter ba = (BaseAdapter) getListView().getAdapter();
            ba.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_batch);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            barcode = extras.getString("barcode");
            batchJson = extras.getString("batch", "");
            quantity = extras.getDouble("quantity", 0);
        }
        getListView().setChoiceMode(4);

        TextView label;
        label = findViewById(R.id.label1_1);
        label.setText("Не расписано:");
        label.setVisibility(View.VISIBLE);
        quantityInput = (EditText) findViewById(R.id.edit1_1);
        // Signed decimal input for the unallocated rest; the user may overwrite it, and the OK
        // action adds its value to the allocations.
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        quantityInput.setFilters(new InputFilter[]{new DecimalInputFilter(-999999.999, 999999.999, 3)});
        quantityInput.setEms(10);
        quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        quantityInput.setVisibility(View.VISIBLE);
        quantityInput.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        // Placeholder until updateTotals below replaces it with the computed rest.
        quantityInput.setText("0");

        label = findViewById(R.id.label1_2);
        label.setText("Всего расписано:");
        label.setVisibility(View.VISIBLE);
        totalInput = (EditText) findViewById(R.id.edit1_2);
        // TYPE_NULL leaves the total without text input, so it is display only; updateTotals is
        // the only place that writes it.
        totalInput.setInputType(InputType.TYPE_NULL);
        totalInput.setEms(10);
        totalInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        totalInput.setVisibility(View.VISIBLE);
        totalInput.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

        // Must come before updateTotals, which needs the items and adapter built here.
        loadData(null, null);
        updateTotals();
        // Selecting the rest lets the next typed value replace it.
        quantityInput.selectAll();
        quantityInput.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reset item is inflated before OK, so it is added to the menu first.
        getMenuInflater().inflate(R.menu.reset_batches_quantity, menu);
        getMenuInflater().inflate(R.menu.ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_ok) {
            String result = "";
            // With no adapter there is nothing to return, so the screen closes as cancelled.
            if(adapter == null) {
                setResult(RESULT_CANCELED);
                finish();
                return super.onOptionsItemSelected(item);
            }
            String input = quantityInput.getText().toString();
            double all = 0;
            // An empty or unparsable field counts as 0.
            if (!TextUtils.isEmpty(input)) {
                try {
                    all = Double.valueOf(input);
                } catch (NumberFormatException ex) {
                    all = 0;
                }
            }
            Map<String, String> batch = new HashMap<>();
            for (Batch value : items) {
                double count = value.quantity;
                // The returned quantity is the field value plus every allocation; a field of 3
                // with batch A at 3 and batch B at 4 gives 10, and JSON mapping A to "3.0" and B
                // to "4.0".
                all += count;
                // Only positive allocations go into the JSON, so zero or negative rows are left
                // out of it while still counting toward the quantity.
                if(count > 0) {
                    batch.put(value.code, String.valueOf(count));
                }
            }
            // With no positive allocation, the batch extra stays empty.
            if (!batch.isEmpty()) {
                JSONObject jsonBatch = new JSONObject(batch);
                result = jsonBatch.toString();
            }
            Intent data = new Intent();
            data.putExtra("batch", result);
            data.putExtra("quantity", all);
            setResult(RESULT_OK, data);
            finish();

        } else if (id == R.id.action_reset_batches_quantity) {
            // With no adapter, the reset does nothing.
            if(adapter == null) {
                return super.onOptionsItemSelected(item);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.d(true);
            builder.o(getResources().getString(R.string.reset));
            builder.i(getResources().getString(R.string.question_reset_batches_quantity));
            builder.j(R.string.no, null);
            builder.l(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Quantities are zeroed in place, so invalidateViews redraws the rows from the
                    // changed objects, and the rest field is then reset to 0.
                    for (Batch value : items) {
                        value.quantity = 0.0;
                    }
                    getListView().invalidateViews();
                    if (quantityInput != null) {
                        quantityInput.setText(String.valueOf(0));
                        quantityInput.selectAll();
                        quantityInput.requestFocus();
                    }
                    dialog.cancel();
                }
            });
            builder.a().show();
        }
        return super.onOptionsItemSelected(item);
    }
}
