/*
 * Edits one VopEntity, which is either new or loaded by the long "id" intent extra. The form holds
 * a name, a code, five van spinners that share one adapter, and a RecyclerView of preference rows
 * built by reflection from the annotated fields of VopPreferences. onCreate builds the rows in
 * three groups (general, order, marking); each group starts with a header row and is sorted by the
 * annotation's order value, and loadData then overwrites the row values from the stored entity.
 * Row widgets write edits straight back into the shared preferences list. saveData reads that list
 * to build a fresh entity, copies each value into its field by reflection and packs boolean bits
 * into flags before it updates or inserts.
 */
package by.evmetia.tsd.ui.vop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import by.brivenor.extentions.StringExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.databinding.ActivityVopBinding;
import by.evmetia.tsd.global.Const;
import by.evmetia.tsd.global.SimpleArrayList;
import by.evmetia.tsd.global.VopPreference;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.global.VopPreferences.IDS;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.adapters.SimpleListAdapter;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.global.inputfilters.DoubleInputFilter;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class VopActivity extends BaseActivity {
    private ActivityVopBinding binding;
    /**
     * Entity being edited; it stays null when creating, and being non-null is what makes saveData
     * update instead of insert.
     */
    private VopEntity vopEntity = null;
    /**
     * Header and value rows in display order; the same list object is handed to
     * PreferencesAdapter, so row edits and saveData work on the same Preference objects.
     */
    private ArrayList<Preference> preferences = new ArrayList<>();

    /**
     * One adapter sits behind all five van spinners, so a position found with getPosition is valid
     * for any of them; it stays null when the van list could not be read.
     */
    private SimpleListAdapter adapterVan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        binding = ActivityVopBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        super.onCreate(savedInstanceState);

        // Enable the Up button
        setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.action_new);

        binding.layoutGeneral.setVisibility(View.VISIBLE);
        binding.layoutOptions.setVisibility(View.GONE);

        // Суда
        adapterVan = null;
        SimpleArrayList vans = new VanDao().getSimpleList("naim");
        if (vans != null) {
            // The placeholder has a null key and sits at position 0, so a spinner left untouched
            // saves a null van key, and loadData leaves a spinner there when a stored van id is
            // not in the list.
            vans.add(0,new SimpleEntity(null,"---"));
            adapterVan = new SimpleListAdapter(this, android.R.layout.simple_spinner_dropdown_item, vans);
        }
        binding.spinnerVan1.setAdapter(adapterVan);
        binding.spinnerVan2.setAdapter(adapterVan);
        binding.spinnerVan3.setAdapter(adapterVan);
        binding.spinnerDetailVan1.setAdapter(adapterVan);
        binding.spinnerDetailVan2.setAdapter(adapterVan);

        // Turns each field that carries a VopPreference annotation into a value row; fields
        // without the annotation are skipped.
        Consumer MakeConsumer = (Consumer<List<Field>>) list -> {
            for (Field f : list) {
                VopPreference annotationField = f.getAnnotation(VopPreference.class);
                if (annotationField == null) {
                    continue;
                }
                IDS id = annotationField.id();
                String prefName = VopPreferences.Companion.getPreferenceName(id);

                // Element 0 of a fresh one-element array of the field's type is that type's
                // default, boxed: false for boolean, 0 for int, 0.0 for double, so a new record
                // starts from defaults.
                Object value = Array.get(Array.newInstance(f.getType(), 1),0);

                preferences.add(new Preference(id, prefName, f.getType(), value));
            }
        };

        // Groups are added in a fixed order; each is sorted by annotation order and led by an
        // upper-cased header row, and a group whose field list is null is left out together with
        // its header.
        List<Field> fields = VopPreferences.Companion.getDeclaredFields(VopPreferences.GROUPS.GENERAL);
        if (fields != null) {
            Collections.sort(fields, new FieldComparator());
            preferences.add(new Preference("Общие".toUpperCase()));
            MakeConsumer.accept(fields);
        }
        List<Field> fields_order = VopPreferences.Companion.getDeclaredFields(VopPreferences.GROUPS.ORDER);
        if (fields_order != null) {
            Collections.sort(fields_order, new FieldComparator());
            preferences.add(new Preference("Заказ".toUpperCase()));
            MakeConsumer.accept(fields_order);
        }
        List<Field> fields_marking = VopPreferences.Companion.getDeclaredFields(VopPreferences.GROUPS.MARKING);
        if (fields_marking != null) {
            Collections.sort(fields_marking, new FieldComparator());
            preferences.add(new Preference("Маркировка".toUpperCase()));
            MakeConsumer.accept(fields_marking);
        }

        // The adapter receives the list itself, so values written by row listeners are what
        // saveData later reads.
        PreferencesAdapter adapter = new PreferencesAdapter(this, preferences);
        RecyclerView recyclerView = findViewById(R.id.lvFlags);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Bundle.getLong returns 0 when the extra is absent; loadData runs only when the DAO
        // returns an entity, and because rows are bound after onCreate returns, they show the
        // loaded values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            long id = extras.getLong("id");
            vopEntity = new VopDao().getEntityById(id);
        }

        if (vopEntity != null) {
            loadData();
        }

        // Tab 0 shows the general layout; any other tab shows the options layout that holds the
        // preference list.
        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    binding.layoutGeneral.setVisibility(View.VISIBLE);
                    binding.layoutOptions.setVisibility(View.GONE);
                } else {
                    binding.layoutGeneral.setVisibility(View.GONE);
                    binding.layoutOptions.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createOkButton(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The activity closes only after a successful save; a failed check or write keeps the form
        // open and passes the item on to the base class.
        if (item.getItemId() == R.id.action_ok) {
            if (saveData()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new VopEntity from the form instead of modifying vopEntity, and returns false after
     * showing a dialog when the trimmed name or code is empty or the DAO call throws; the stored
     * text itself is not trimmed.
     */
    public boolean saveData() {
        VopEntity entity = new VopEntity();

        entity.name = binding.editName.getText().toString();
        if (TextUtils.isEmpty(entity.name.trim())) {
            DialogExtentions.alert(this, R.string.alert_empty_name);
            return false;
        }

        entity.idVop = binding.editVop.getText().toString();
        if (TextUtils.isEmpty(entity.idVop.trim())) {
            DialogExtentions.alert(this, R.string.alert_empty_code);
            return false;
        }

        BitSet flags = new BitSet();
        entity.preferences = new VopPreferences();
        // Only rows whose id resolves to a VopPreferences field are copied; a value the field
        // rejects is skipped, and the field keeps its default.
        for (Preference pref : preferences) {
            String name = pref.name;
            Field field = VopPreferences.Companion.getFieldByID(pref.id);
            if (field != null) {
                field.setAccessible(true);
                try {
                    field.set(entity.preferences, pref.value);
                } catch (Exception ignored) {}

                // Boolean preferences with a non-negative bit index are also mirrored into flags;
                // for example, true values at bits 0 and 3 give flags = 9.
                if (field.getType() == boolean.class) {
                    VopPreference vop = field.getAnnotation(VopPreference.class);
                    if (vop != null) {
                        int i = vop.bit();
                        if (i > -1) {
                            flags.set(vop.bit(), (boolean) pref.value);
                        }
                    }
                }
            }
        }
        // toLongArray()[0] holds bits 0 to 63, so only those reach flags; when no bit is set the
        // array is empty, and this guard leaves flags at its default.
        if (!flags.isEmpty()) {
            entity.flags = flags.toLongArray()[0];
        }

        // Each spinner's selected SimpleEntity key becomes the van id, and the placeholder row
        // stores null.
        SimpleEntity van = (SimpleEntity) binding.spinnerVan1.getSelectedItem();
        if (van != null) {
            entity.idVan1 = van.key;
        }
        van = (SimpleEntity) binding.spinnerVan2.getSelectedItem();
        if (van != null) {
            entity.idVan2 = van.key;
        }
        van = (SimpleEntity) binding.spinnerVan3.getSelectedItem();
        if (van != null) {
            entity.idVan3 = van.key;
        }
        van = (SimpleEntity) binding.spinnerDetailVan1.getSelectedItem();
        if (van != null) {
            entity.idDetailVan1 = van.key;
        }
        van = (SimpleEntity) binding.spinnerDetailVan2.getSelectedItem();
        if (van != null) {
            entity.idDetailVan2 = van.key;
        }

        Toast.makeText(this,"Flags: " + entity.flags, Toast.LENGTH_SHORT).show();

        // An existing record is updated under its own id, otherwise a new one is inserted; any
        // exception is shown in an error dialog and reported as a failed save.
        try {
        if (vopEntity != null) {
            new VopDao().update(entity, vopEntity.id);
        } else {
            new VopDao().insert(entity);
        }
        return true;
        } catch (Exception ex) {
            DialogExtentions.error(this, R.string.warning, ex.toString(), null);
            return false;
        }
    }

    /**
     * Fills the form from vopEntity; adapter positions count the placeholder row, and when
     * getPosition returns null the spinner stays where it was.
     */
    private void loadData() {
        binding.editVop.setText(vopEntity.idVop);
        binding.editName.setText(vopEntity.name);

        setTitle(vopEntity.name);

        Integer position;
        // van is read at indices 1 to 3, matching spinnerVan1 to spinnerVan3; index 0 is not read
        // here.
        for (int i = 1; i <= 3; i++) {
            VanEntity van = vopEntity.van[i];
            if (van != null) {
                position = adapterVan.getPosition(van.idVan);
                if (position != null) {
                    AdapterView spinner = null;
                    switch (i) {
                        case 1:
                            spinner = binding.spinnerVan1;
                            break;
                        case 2:
                            spinner = binding.spinnerVan2;
                            break;
                        case 3:
                            spinner = binding.spinnerVan3;
                            break;
                    }
                    if (spinner != null) {
                        spinner.setSelection(position);
                    }
                }
            }
        }
        VanEntity van = vopEntity.detailVan1;
        if (van != null) {
            position = adapterVan.getPosition(van.idVan);
            if (position != null) {
                binding.spinnerDetailVan1.setSelection(position);
            }
        }
        van = vopEntity.detailVan2;
        if (van != null) {
            position = adapterVan.getPosition(van.idVan);
            if (position != null) {
                binding.spinnerDetailVan2.setSelection(position);
            }
        }

        // Header rows and rows without a backing field keep their current value; the rest take the
        // stored value, which replaces the defaults set in onCreate.
        for (Preference pref: preferences) {
            if (VopPreferences.Companion.getFieldByID(pref.id) != null) {
                pref.value = vopEntity.preferences.getValueByID(pref.id);
            }
        }
    }

    /**
     * Orders fields by the annotation's order value; a pair where either field lacks the
     * annotation compares equal.
     */
    static class FieldComparator implements Comparator<Field> {

        @Override
        public int compare(Field one, Field two) {
            VopPreference annotation1 = one.getAnnotation(VopPreference.class);
            VopPreference annotation2 = two.getAnnotation(VopPreference.class);
            if ((annotation1 != null) && (annotation2 != null)) {
                return Integer.compare(annotation1.order(),annotation2.order());
            }
            return 0;
        }
    }

    /**
     * One row of the preference list: a header made by the one-argument constructor with only name
     * set, or a value row with an id, a field type and a boxed value that the row widgets update
     * in place.
     */
    static class Preference {
        public IDS id;
        public String name;
         public Class<?> type;
        public Object value;
        public boolean isHeader;

        public Preference(IDS id, String name, Class<?> type, Object value) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Preference(String name) {
            this.isHeader = true;
            this.name = name;
        }

    }

    // PreferencesAdapter

    private static class PreferencesAdapter extends RecyclerView.Adapter<PreferencesAdapter.ViewHolder> {
        ArrayList<Preference> objects;

        Context context;
        /**
         * -1 means the default name colour has not been captured yet; the colour is read from the
         * first bound row and restored on value rows, because header rows recolour the same
         * recycled views.
         */
        int textColor = -1;

        PreferencesAdapter(Context context, ArrayList<Preference> array) {
            this.context = context;
            this.objects = array;
        }

        @Override
        public int getItemCount() {
            return objects.size();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onBindViewHolder(@NonNull VopActivity.PreferencesAdapter.ViewHolder holder, final int position) {
            if (textColor == -1) {
                textColor = holder.name.getTextColors().getDefaultColor();
            }

            Preference preference = objects.get(position);
            holder.switchOn.setVisibility(View.GONE);
            holder.textNumeric.setVisibility(View.GONE);
            if (preference.isHeader) {
                holder.name.setTextColor(Const.Color.intNAVY);
                String text = "<b>" + preference.name + "</b>";
                holder.name.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                holder.name.setTextColor(textColor);
                holder.name.setText(HtmlCompat.fromHtml(preference.name, HtmlCompat.FROM_HTML_MODE_LEGACY));

                if (preference.type == boolean.class) {
                    holder.switchOn.setVisibility(View.VISIBLE);
                    // The tag is set before setChecked because setChecked can fire the listener,
                    // which writes into the row named by the tag; in the other order, this row's
                    // value could be written into the row the view showed before.
                    holder.switchOn.setTag(position);
                    holder.switchOn.setChecked((boolean) preference.value);
                } else if (preference.type == int.class) {
                    holder.textNumeric.setVisibility(View.VISIBLE);
                    // As with the switch, the tag comes first so that the afterTextChanged
                    // callback fired by setText writes into this row.
                    holder.textNumeric.setTag(position);
                    holder.textNumeric.setInputType(InputType.TYPE_CLASS_NUMBER);
                    holder.textNumeric.setFilters(new InputFilter[] {new DoubleInputFilter(0.0, 9999.0, 0)});

                    String text = "";
                    try {
                        text = String.valueOf(preference.value);
                    } catch (Exception ignored) {}
                    holder.textNumeric.setText(text);
                } else if (preference.type == double.class) {
                    holder.textNumeric.setVisibility(View.VISIBLE);
                    holder.textNumeric.setTag(position);
                    holder.textNumeric.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    holder.textNumeric.setFilters(new InputFilter[] {new DoubleInputFilter(0.0, 100.0, 2)});

                    String text = "";
                    try {
                        text = String.valueOf(preference.value);
                    } catch (Exception ignored) {}
                    holder.textNumeric.setText(text);
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_vop_preference, viewGroup, false);
            return new ViewHolder(view);
        }

        // Класс ViewHolder позволяет не вызывать постоянно findViewById.
        // Класс кеширует вызов и хранит все компоненты по нужной позиции.
        class ViewHolder extends RecyclerView.ViewHolder {
            AppCompatTextView name;
            SwitchCompat switchOn;
            TextView textNumeric;

            @SuppressLint("NonConstantResourceId")
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                switchOn = itemView.findViewById(R.id.on);
                switchOn.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> {
                            objects.get((int) buttonView.getTag()).value = isChecked;
                        });
                textNumeric = itemView.findViewById(R.id.textNumeric);
                textNumeric.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only int and double rows are written; the tag names the row last bound
                        // to this holder.
                        Class<?> type = objects.get((int) textNumeric.getTag()).type;
                        if (type == int.class) {
                            objects.get((int) textNumeric.getTag()).value = StringExtentionsKt.parseInt(textNumeric.getText().toString());
                        } else if (type == double.class) {
                            objects.get((int) textNumeric.getTag()).value = StringExtentionsKt.parseDouble(textNumeric.getText().toString());
                        }
                    }
                });
            }
        }
    }

}
