/*
 * Runs a pallet-placement screen that asks for two numeric codes, pallet then cell, showing one
 * labelled field at a time. PalletFields builds a label and an edit box for each field id and
 * keeps a cursor into the id list. showRow swaps the selected row into inputLayout and focuses it.
 * A keyboard Done or Enter in a field, or a barcode scan, advances the cursor, and after the last
 * field it wraps back to the first. A scan also writes the scanned value into the current field
 * before moving on.
 */
package by.evmetia.tsd.ui.pallets;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.evmetia.tsd.ui.global.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.AppSettings;
import app.ScanEvent;
import filters.NumberRangeFilter;

public class PalletsActivity extends BaseActivity implements TextView.OnEditorActionListener {

    private LinearLayout inputLayout;
    private AppCompatTextView detailsView;

    private static void onFabClick(View view) {
    }

    /**
     * Runs 100 ms later on the calling thread's looper, after showRow has added the view.
     * selectAll makes the next typed or scanned value replace the old text. The soft keyboard
     * opens only when the app's input setting asks for it.
     */
    private void focusField(View input) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
                ((AppCompatEditText) input).selectAll();
                if (AppSettings.getInstance().input.showKeyboard) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, 0);
                }
            }
        }, 100);
    }

    /**
     * Owns one row of views per field id, plus a cursor (index) that is a position in ids, not a
     * field id.
     */
    private class PalletFields {

        /**
         * Keyed by field id, which is also set as the view id of the label and the input;
         * onEditorAction relies on this to map the edited view back to a field.
         */
        private HashMap<Integer, FieldRow> rows;
        /**
         * Order of prompting; onCreate supplies [0, 1].
         */
        private List<Integer> ids;
        private int index;

        PalletFields(Context context, List<Integer> ids) {
            rows = new HashMap<>();

            this.ids = ids;
            index = 0;

            // Ids without a case in the switch still get a row, but with no label text, input type
            // or filter.
            for (Integer fieldId : ids) {
                FieldRow row = new FieldRow();
                FieldRow.setLabel(row, new AppCompatTextView(context));
                FieldRow.getLabel(row).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                FieldRow.getLabel(row).setId(fieldId);
                FieldRow.setInput(row, new AppCompatEditText(context));
                FieldRow.getInput(row).setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                FieldRow.getInput(row).setImeOptions(EditorInfo.IME_ACTION_DONE);
                FieldRow.getInput(row).setId(fieldId);
                FieldRow.getInput(row).setOnEditorActionListener(PalletsActivity.this);

                switch (fieldId) {
                    // Both fields are set up the same way except for their label text.
                    case 0:
                        FieldRow.getLabel(row).setText("Код паллеты:");
                        FieldRow.getInput(row).setInputType(InputType.TYPE_CLASS_NUMBER);
                        FieldRow.getInput(row).setFilters(new InputFilter[]{new NumberRangeFilter(0.0, 9.9999999E07, 0)});
                        FieldRow.getInput(row).setEms(8);
                        break;
                    case 1:
                        FieldRow.getLabel(row).setText("Код ячейки:");
                        FieldRow.getInput(row).setInputType(InputType.TYPE_CLASS_NUMBER);
                        FieldRow.getInput(row).setFilters(new InputFilter[]{new NumberRangeFilter(0.0, 9.9999999E07, 0)});
                        FieldRow.getInput(row).setEms(8);
                        break;
                }

                rows.put(fieldId, row);
            }
        }

        class FieldRow {

            private AppCompatTextView label;
            private AppCompatEditText input;

            private String value = "";

            static AppCompatEditText getInput(FieldRow row) {
                return row.input;
            }

            static AppCompatTextView getLabel(FieldRow row) {
                return row.label;
            }

            static void setInput(FieldRow row, AppCompatEditText input) {
                row.input = input;
            }

            static void setLabel(FieldRow row, AppCompatTextView label) {
                row.label = label;
            }
        }

        /**
         * Returns null when the cursor is past the end of ids, the id is null, or rows has no
         * entry for it.
         */
        FieldRow current() {
            if (index < ids.size()) {
                Integer current = ids.get(index);
                if (current != null) {
                    FieldRow row = rows.get(current);
                    return row;
                }
            }
            return null;
        }

        /**
         * Resets the cursor to 0 and returns null when ids is empty.
         */
        FieldRow first() {
            index = 0;

            Integer first = !ids.isEmpty() ? ids.get(0) : null;
            if (first != null) {
                return rows.get(first);
            }
            return null;
        }

        /**
         * Cursor moves to the first position of fieldId; if the id is absent, the cursor stays
         * where it was and null is returned.
         */
        FieldRow select(Integer fieldId) {
            if (contains(fieldId)) {
                index = ids.indexOf(fieldId);
                return rows.get(fieldId);
            }
            return null;
        }

        boolean contains(Integer fieldId) {
            return ids.contains(fieldId);
        }

        /**
         * Wraps around: with ids [0, 1], index 0 goes to 1 and returns the cell row; at index 1,
         * 1+1 >= 2, so first() resets index to 0 and returns the pallet row.
         */
        FieldRow next() {
            if ((index + 1) >= ids.size()) {
                return first();
            }

            index++;
            Integer current = ids.get(index);
            if (current != null) {
                FieldRow row = rows.get(current);
                return row;
            }

            return null;
        }
    }

    private PalletFields fields;


    /**
     * A null fieldId means advance: on first display the layout is empty, so first() is used, and
     * after that next(). For example, onCreate shows the pallet field, and the first Done switches
     * to the cell field.
     */
    private void showRow(Integer fieldId) {
        if (fields == null) {
            return;
        }

        PalletFields.FieldRow rowData = fieldId == null ?
                (inputLayout.getChildCount() > 0 ? fields.next() : fields.first()) :
                fields.select(fieldId);

        // Only one row is visible at a time; detached views stay in rows, so the text they hold is
        // kept when they come back.
        inputLayout.removeAllViews();
        if (rowData != null) {
            inputLayout.addView(PalletFields.FieldRow.getLabel(rowData));
            inputLayout.addView(PalletFields.FieldRow.getInput(rowData));
            focusField(PalletFields.FieldRow.getInput(rowData));
        }
    }

    @Override
    public void onScanEvent(ScanEvent event) {
        // The scan goes into whichever field is current and then advances, the same as pressing
        // Done there.
        PalletFields.FieldRow current = fields.current();
        if (current != null) {
            PalletFields.FieldRow.getInput(current).setText(event.value);
            showRow(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(ru.lsfusion.bcs.R.layout.activity_pallets);
        super.onCreate(savedInstanceState);
        // Must be looked up before showRow(null), which reads its child count.
        inputLayout = (LinearLayout) findViewById(ru.lsfusion.bcs.R.id.layoutInput);

        setTitle("Размещение паллет");
        detailsView = (AppCompatTextView) findViewById(ru.lsfusion.bcs.R.id.details);
        detailsView.setMaxLines(100);

        List<Integer> ids = new ArrayList<>();
        ids.add(0);
        ids.add(1);

        fields = new PalletFields(this, ids);
        showRow(null);

        FloatingActionButton fab = (FloatingActionButton) findViewById(ru.lsfusion.bcs.R.id.fab);
        // Keeping the button unfocusable stops it from taking focus from the current input field.
        fab.setFocusable(false);
        fab.setFocusableInTouchMode(false);
        fab.setOnClickListener(view -> onFabClick(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // keyEvent is null for soft-keyboard actions; a hardware Enter counts only on key-down, so
        // the key-up does not advance a second time.
        boolean done = actionId == EditorInfo.IME_ACTION_DONE;
        boolean enter = keyEvent != null
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && keyEvent.getAction() == KeyEvent.ACTION_DOWN;

        if (done || enter) {
            int viewId = textView.getId();
            // Only inputs built by PalletFields advance; any Done or Enter is consumed (true) even
            // when the view is not one of them.
            if (fields.contains(viewId)) {
                showRow(null);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
