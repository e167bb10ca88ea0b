/*
 * Edits one van record or creates a new one. onCreate loads the record named by the "id" extra
 * through VanDao into mVan and fills the code and name fields. The OK menu item calls saveData,
 * which checks both fields and then updates or inserts. Whether mVan is null decides the title,
 * the prefilled fields and insert versus update, so it must be settled in onCreate before saveData
 * can run.
 */
package by.evmetia.tsd.ui.van;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

public class VanActivity extends BaseActivity {

    private EditText mEditTextCod;
    private EditText mEditTextNaim;
    /**
     * Null means a new record; it stays null when no extras arrive or the DAO returns nothing for
     * the id.
     */
    private VanEntity mVan = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_van);
        super.onCreate(savedInstanceState);

        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.action_new);


        mEditTextCod = findViewById(R.id.editCode);
        mEditTextNaim = findViewById(R.id.editName);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            long id = extras.getLong("id");
            VanDao dao = new VanDao();
            mVan = dao.getVanById(id);
        }
        if (mVan != null) {
            mEditTextCod.setText(mVan.idVan);
            mEditTextNaim.setText(mVan.name);
            setTitle(mVan.name);
        }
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

        int id = item.getItemId();
        if (id == R.id.action_ok) {
            // If validation fails the activity stays open and the item falls through to the base
            // handler.
            if (saveData()) {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean saveData() {

        // The name is checked before the code, so with both blank only the name dialog appears; a
        // name of "  " trims to empty and fails, yet the untrimmed text is what gets saved.
        String naim = mEditTextNaim.getText().toString();
        if (TextUtils.isEmpty(naim.trim())) {
            DialogExtentions.alert(this, R.string.alert_empty_name);
            return false;
        }

        String code = mEditTextCod.getText().toString();
        if (TextUtils.isEmpty(code.trim())) {
            Toast.makeText(this, "Код вида аналитики не может быть пустым!", Toast.LENGTH_SHORT).show();
            return false;
        }

        VanEntity item = new VanEntity();

        item.name = naim;
        item.idVan = code;

        // A fresh entity is written either way; for an edit, the loaded record's id chooses the
        // row to update.
        if (mVan != null) {
            VanDao dao = new VanDao();
            dao.update(item, mVan.id);
        }
        else {
            VanDao dao = new VanDao();
            dao.insert(item);
        }
        return true;
    }
}
