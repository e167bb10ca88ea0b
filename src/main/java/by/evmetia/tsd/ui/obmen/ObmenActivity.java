/*
 * Shows the server exchange menu and starts either a data download or a document export. onCreate
 * builds the button list from the preferences: import is always offered, and export is offered
 * only when online mode is off. A batch switch appears only in online mode with bit 0 of the
 * online settings set. onMenu dispatches on the tag of the clicked item. importData picks the
 * exchange implementation: online mode always uses ObmenSQLite, and offline mode uses the
 * configured exchange type.
 */
package by.evmetia.tsd.ui.obmen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.global.ListView;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.menu.ButtonMenuAdapter;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;
import by.evmetia.tsd.ui.obmen.file.json.ObmenJSON;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Активити с меню обмена с сервером
 */
public class ObmenActivity
        extends BaseActivity
{
    /**
     * These strings are both the item tags given to the adapter and the case labels in onMenu.
     * Being final with constant initializers makes them compile-time constants, which the switch
     * needs.
     */
    final String MENU_IMPORT_DB = "MENU_IMPORT_DB";
    final String MENU_EXPORT_DOCS = "MENU_EXPORT_DOCS";
    private Context mContext;
    ListView mListView;
    SwitchCompat mSwitchBatch;

    /**
     * При создании формы, инициализация параметров
     *
     * @param savedInstanceState состояние формы
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView( R.layout.activity_obmen);
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_obmen_title);
        mContext= this;

        mSwitchBatch= findViewById(R.id.switchBatch);
        // The switch is hidden first, so it becomes visible only when online mode is on, the bit
        // set is non-null and bit 0 is set.
        mSwitchBatch.setVisibility(View.GONE);

        if(Preferences.online.enable) {
            BitSet settingsBits= Preferences.online.bits;
            if(settingsBits != null)
                // Бит 0 разрешает пакетный обмен
                if(settingsBits.get(0))
                    mSwitchBatch.setVisibility(View.VISIBLE);
        }

        ArrayList<ButtonMenuItem> menuItem = new ArrayList<>();
        menuItem.add(new ButtonMenuItem(getString(R.string.download_data),MENU_IMPORT_DB));

        // In online mode the menu holds only the import entry.
        if(!Preferences.online.enable){
            menuItem.add(new ButtonMenuItem(getString(R.string.unload_data),MENU_EXPORT_DOCS));
        }

        ButtonMenuAdapter adapterMenu = new ButtonMenuAdapter(this, menuItem);
        adapterMenu.setOnClickListener(this::onMenu);

        mListView= findViewById(R.id.listView);
        mListView.setAdapter(adapterMenu);
    }

    /**
     * При нажатии на команду в меню
     * @param tag Тэг нажатой команды
     */
    private void onMenu(String tag){
        switch (tag) {
            case MENU_IMPORT_DB:
                // Запрет импорта при не выгруженых документах
                int cntDocs = new DocumentDao().getDocumentsCount(0);

                // With a nonzero getDocumentsCount(0) result and confirmSyncData off, only an
                // alert is shown and nothing is imported. With confirmSyncData on, importData runs
                // from the question's confirm callback. A count of 0 imports directly.
                if(cntDocs>0){
                    if(!Preferences.general.confirmSyncData){
                        DialogExtentions.alert(ObmenActivity.this, R.string.alert_unloaded_documents_found);
                    }
                    else {
                        DialogExtentions.question(ObmenActivity.this, R.string.warning, R.string.question_unloaded_documents_found_with_continue,
                                (d) -> { importData(); });
                    }
                }
                else
                    importData();
                break;
            case MENU_EXPORT_DOCS:
                // Export runs with no document check, using the configured exchange type.
                Obmen.exportDocument(this, Preferences.obmen.type ,null);
                break;
        }
    }

    private void importData(){
        if(Preferences.online.enable) {
            ObmenSQLite obmen = new ObmenSQLite(this);

            Intent data= new Intent(); // Дежитали онлайн обмена
            data.putExtra("online", true);

            // The batch extra is added only while the switch is checked.
            if(mSwitchBatch.isChecked())
                data.putExtra("batch", true);

            // Online import ignores Preferences.obmen.type, and the return keeps it from reaching
            // the offline branch.
            obmen.downloadData(data); // При онлайн импорте используем всегда обмен по SQLite
            return;
        }

        Obmen obmen;
        switch (Preferences.obmen.type) {

            case SQLite :
                obmen = new ObmenSQLite(this);
                break;

            case CSV :
                obmen = new ObmenCSV(this);
                break;

            case XML :
                obmen = new ObmenXml(this);
                break;

            case JSON :
                obmen = new ObmenJSON(this);
                break;

            default :
                // An unmatched exchange type throws an Error rather than an exception.
                throw new IncompatibleClassChangeError();
        }

        // Offline downloads pass null where online ones pass the extras Intent.
        obmen.downloadData(null);
    }
}
