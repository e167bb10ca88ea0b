/*
 * Edit form for one AnaEntity. When the intent has extras, it looks up the row by the "id" extra;
 * a found row fills the fields, and otherwise the code field gets the "van" extra. A single photo
 * flag appears as a switch backed by Flags objects and is packed into a bit mask on save. The OK
 * button runs saveData, which validates code and name, inserts or updates through AnaDao, and
 * closes the screen only on success.
 */
package by.evmetia.tsd.ui.ana;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.text.HtmlCompat;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.util.ArrayList;
import java.util.BitSet;

public class AnaActivity extends BaseActivity {
    private EditText mEditTextCode;
    private EditText mEditTextNaim;
    private EditText mEditTextField1;
    private EditText mEditTextField2;
    private EditText mEditTextField3;
    private EditText mEditTextTicket;

    /**
     * Each Flags entry owns one bit of AnaEntity.flags; the adapter edits these same objects, so
     * saveData reads the switch states from here.
     */
    private ArrayList<Flags> mFlags = new ArrayList<>();
    private FlagsAdapter mFlagsAdapter;

    /**
     * Non-null only when editing; saveData uses it to choose update over insert and to supply the
     * row id.
     */
    private AnaEntity mAnaEntity = null;
    private String mVan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ana);
        super.onCreate(savedInstanceState);

        setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.action_new);

        mEditTextCode = findViewById(R.id.editCode);
        mEditTextNaim = findViewById(R.id.editName);
        mEditTextField1 = findViewById(R.id.editField1);
        mEditTextField2 = findViewById(R.id.editField2);
        mEditTextField3 = findViewById(R.id.editField3);
        mEditTextTicket = findViewById(R.id.editTicket);

        // The photo flag maps to bit 0 and starts off; a loaded row may switch it on below.
        mFlags.add(new Flags(getResources().getString(R.string.FLG_ANA_PHOTO), 0, false));

        mFlagsAdapter = new FlagsAdapter(this, mFlags);
        ListView lvMain = (ListView) findViewById(R.id.lvFlags);
        lvMain.setAdapter(mFlagsAdapter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing "id" defaults to 0, and the lookup result decides between edit mode and
            // new mode.
            long id = bundle.getLong("id", 0);

            //Если переход с формы редактирования
            AnaDao dao = new AnaDao();
            mAnaEntity = dao.getEntityById(id);

            // Read in both modes, but used only to prefill the code of a new row; when missing it
            // is "".
            mVan = bundle.getString("van", "");
        }

        if (mAnaEntity != null) {
            mEditTextCode.setText(mAnaEntity.idAna);
            mEditTextNaim.setText(mAnaEntity.name);
            mEditTextField1.setText(mAnaEntity.field1);
            mEditTextField2.setText(mAnaEntity.field2);
            mEditTextField3.setText(mAnaEntity.field3);
            mEditTextTicket.setText(mAnaEntity.ticket);

            setTitle(mAnaEntity.name);

            // The stored long becomes a bit set so each flag can test its own bit; flags = 1, for
            // example, turns on the bit-0 photo flag.
            BitSet bitSet = BitSet.valueOf(new long[]{mAnaEntity.flags});
            for (Flags flags : mFlags) {
                if (bitSet.get(flags.bit))
                    flags.on = true;
            }
        } else {
            mEditTextCode.setText(mVan);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Кнопка сохранения
        createOkButton(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // When validation fails, an alert is shown and the event falls through to the base handler
        // without closing the screen.
        if (item.getItemId() == R.id.action_ok)
            if (saveData()) {
                this.finish();
                return true;
            }
        return super.onOptionsItemSelected(item);
    }

    public boolean saveData() {
        String id = mEditTextCode.getText().toString();

        // Code and name are checked after trimming, so whitespace-only input counts as empty, but
        // the values themselves are saved untrimmed.
        if (TextUtils.isEmpty(id.trim())) {
            DialogExtentions.alert(this, R.string.alert_empty_code);
            return false;
        }

        String naim = mEditTextNaim.getText().toString();

        if (TextUtils.isEmpty(naim.trim())) {
            DialogExtentions.alert(this, R.string.alert_empty_name);
            return false;
        }

        String field1 = mEditTextField1.getText().toString();
        String field2 = mEditTextField2.getText().toString();
        String field3 = mEditTextField3.getText().toString();
        String ticket = mEditTextTicket.getText().toString();

        AnaEntity row = new AnaEntity();
        row.idAna = id;
        row.name = naim;
        row.field1 = field1;
        row.field2 = field2;
        row.field3 = field3;
        row.ticket = ticket;

        // Each switch writes its bit as true or false, so the mask reflects what the screen
        // currently shows.
        BitSet bitSet = new BitSet();
        for (int i = 0; i < mFlagsAdapter.getCount(); i++) {
            Flags tmp = mFlagsAdapter.getFlags(i);
            bitSet.set(tmp.bit, tmp.on);
        }
        // The check is needed because an empty BitSet's toLongArray() is an empty array, and
        // indexing it would throw; with every flag off, row.flags keeps its initial value. With
        // the photo flag on, toLongArray() is {1}, so flags = 1.
        if (!bitSet.isEmpty()) {
            row.flags = bitSet.toLongArray()[0];
        }

        // Edit mode updates the row keyed by the loaded entity's id; new mode inserts.
        if (mAnaEntity != null) {
            new AnaDao().update(row, mAnaEntity.id);
        } else {
            new AnaDao().insert(row);
        }
        return true;
    }

    /**
     * One switchable option: bit is its position in the flags mask, naim is its label parsed from
     * HTML, and on is its current state.
     */
    private class Flags {
        int bit;
        Spanned naim;
        boolean on;

        Flags(String naim, int bit, boolean on) {
            this.naim = HtmlCompat.fromHtml(naim, 0);
            this.bit = bit;
            this.on = on;
        }
    }

    /**
     * Adapter over the shared mFlags list; it shows a label and a switch per entry and writes
     * switch changes back into the Flags objects.
     */
    private class FlagsAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<Flags> objects;

        FlagsAdapter(Context context, ArrayList<Flags> products) {
            ctx = context;
            objects = products;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int i) {
            return objects.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        Flags getFlags(int i) {
            return ((Flags) getItem(i));
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View view = convertView;
            if (view == null) {
                view = lInflater.inflate(R.layout.flags, parent, false);
            }

            Flags p = getFlags(i);

            ((AppCompatTextView) view.findViewById(R.id.name)).setText(p.naim);

            SwitchCompat appCompatCheckBox = view.findViewById(R.id.on);
            appCompatCheckBox.setVisibility(View.VISIBLE);
            // The tag is updated before setChecked, so on a recycled view any callback fired by
            // setChecked writes to this row's Flags and not the one the view showed before.
            appCompatCheckBox.setTag(i);
            appCompatCheckBox.setOnCheckedChangeListener(myCheckChangeList);
            appCompatCheckBox.setChecked(p.on);
            return view;
        }

        // CheckBox
        CompoundButton.OnCheckedChangeListener myCheckChangeList = (buttonView, isChecked) -> {
            getFlags((Integer) buttonView.getTag()).on = isChecked;
        };
    }
}
