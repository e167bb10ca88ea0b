/*
 * A settings screen built on a header-based preference activity. Headers load from an XML
 * resource, and each header opens one of the nested fragments. Most of these fragments point their
 * PreferenceManager at the shared preferences file named by Preferences before they inflate their
 * own XML. Any fragment started from a preference is swapped into the content area and added to
 * the back stack. A shared static listener builds the summary of the aliases preference from six
 * alias keys. The General fragment binds it at creation, and the Aliases fragment binds it again
 * when its view is destroyed. The options menu also offers to empty the images directory after the
 * user confirms.
 */
package by.evmetia.tsd.ui.preference;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import by.evmetia.tsd.BluetoothPrinter;
import by.evmetia.tsd.R;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import net.mm2d.preference.Header;
import net.mm2d.preference.PreferenceActivityCompat;

import org.apache.commons.io.FileUtils;

public class PreferenceActivity extends PreferenceActivityCompat  {
    /**
     * Masks screenLayout with SCREENLAYOUT_SIZE_MASK to get the size class, then compares it with
     * XLARGE, so an xlarge screen yields true. onIsMultiPane uses this to choose the two-pane
     * layout.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so styling is skipped
        // in that case.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#009688")));
            // Turning on the Up arrow makes android.R.id.home reach onOptionsItemSelected below.
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the AppCompat delegate, and with it the support action bar,
        // is set up.
        setupActionBar();
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes (headers beside the content) are used only on xlarge screens; all other sizes
        // show a single pane.
        return isXLargeTablet(this);
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // Only the seven header fragment class names listed here are accepted, so a new header
        // fragment needs a line here or its name is rejected. AliasesPreferenceFragment is not
        // listed; onPreferenceStartFragment instantiates it without consulting this method.
        if (GeneralPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (TicketPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (OnlinePreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (MarkingPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (UpdateAppPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (ObmenPreferenceFragment.class.getName().equals(fragmentName))
            return true;
        if (ScanPreferenceFragment.class.getName().equals(fragmentName))
            return true;
            return false;

    }

    /**
     * Always returns true, so every change is kept. Only a preference whose key is the aliases key
     * gets a new summary. That summary ignores the value passed in and is rebuilt from the six
     * alias strings stored in the preference's SharedPreferences. For example, with only date1 set
     * to "Expiry" and field2 set to "Lot", the summary is the date1 label followed by ": Expiry",
     * a newline, then the field2 label followed by ": Lot".
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.findIndexOfValue(value.toString());
        }else{
            String key= preference.getKey();
            if(!key.equalsIgnoreCase(App.instance.getString(R.string.pref_MOBCENNIK_BLUETOOTH_PRINTER_ENABLE)))
                if(key.equalsIgnoreCase(preference.getContext().getApplicationContext().getResources().getString(R.string.pref_GENERAL_ALIASES))){
                    SharedPreferences sharedPreferences = preference.getSharedPreferences();
                    Resources res=preference.getContext().getApplicationContext().getResources();
                    StringJoiner sj = new StringJoiner("\n");
                    // Each alias is read with a null default. TextUtils.isEmpty treats null and ""
                    // the same, so both absent and blank aliases are left out of the summary.
                    String result=sharedPreferences.getString(res.getString(R.string.pref_GENERAL_ALIAS_DATE1), null);
                    if(!TextUtils.isEmpty(result)){
                        result=String.format("%s: %s",res.getString(R.string.date1), result);
                        sj.add(result);
                    }

                    result=sharedPreferences.getString(res.getString(R.string.pref_GENERAL_ALIAS_DATE2), null);
                    if(!TextUtils.isEmpty(result)) {
                        result = String.format("%s: %s", res.getString(R.string.date2), result);
                        sj.add(result);
                    }
                    result=sharedPreferences.getString(res.getString(R.string.pref_GENERAL_ALIAS_EXTRAQUANT), null);
                    if(!TextUtils.isEmpty(result)) {
                        result = String.format("%s: %s", res.getString(R.string.extra_quant), result);
                        sj.add(result);
                    }
                    result=sharedPreferences.getString(res.getString(R.string.pref_GENERAL_ALIAS_FIELD1), null);
                    if(!TextUtils.isEmpty(result)) {
                        result = String.format("%s: %s", res.getString(R.string.field1), result);
                        sj.add(result);
                    }
                    result=sharedPreferences.getString(res.getString(R.string.pref_GENERAL_ALIAS_FIELD2), null);
                    if(!TextUtils.isEmpty(result)) {
                        result = String.format("%s: %s", res.getString(R.string.field2), result);
                        sj.add(result);
                    }
                    result=sharedPreferences.getString(res.getString(R.string.pref_GENERAL_ALIAS_FIELD3), null);
                    if(!TextUtils.isEmpty(result)) {
                        result = String.format("%s: %s", res.getString(R.string.field3), result);
                        sj.add(result);
                    }
                    // A StringJoiner with nothing added yields "", which is why the empty check
                    // below falls back to the library's "not set" text.
                    String summary=sj.toString();
                    if(summary.isEmpty())
                        summary=preference.getContext().getString(androidx.preference.R.string.not_set);
                    preference.setSummary(summary);
                }
        }
        return true;
    };

    /**
     * Package-level entry point that the nested fragments use to attach the summary listener.
     */
    static void attachSummaryBinding(Preference preference){
        bindPreferenceSummaryToValue(preference);
    }
    private static void bindPreferenceSummaryToValue(Preference preference) {

        // The listener is installed first, so later edits refresh the summary.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        SharedPreferences sharedPreferences = Preferences.getSharedPreferences();
        // Invokes the listener at once with the stored string, or "" when absent, so the summary
        // is correct before the user changes anything.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                sharedPreferences.getString(preference.getKey(), ""));
    }

    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, @NonNull Preference pref) {
        // The preference's extras become the new fragment's arguments, and its fragment class name
        // is instantiated through the fragment factory.
        Bundle args = pref.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        // Replacing android.R.id.content and adding the transaction to the back stack lets Back or
        // Up pop to the screen that launched this fragment.
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * Sub-screen for editing the aliases. It inflates its XML without first setting a preferences
     * file name, unlike the header fragments.
     */
    public static class AliasesPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_aliases);
            setHasOptionsMenu(true);
        }
        @Override
        public void onDestroyView() {
                // Expects the first fragment in the parent manager to be the General screen that
                // opened this one; any other type at index 0 makes the cast throw. Binding the
                // aliases preference again re-runs the listener, so its summary shows the edits
                // made here. This happens before super.onDestroyView.
                List<Fragment> fragments = getParentFragmentManager().getFragments();
                if(!fragments.isEmpty()) {
                    GeneralPreferenceFragment generalPreferenceFragment = (GeneralPreferenceFragment) fragments.get(0);
                    if (generalPreferenceFragment != null) {
                        Preference preference = generalPreferenceFragment.findPreference(getResources().getString(R.string.pref_GENERAL_ALIASES));
                        if (preference != null)
                            attachSummaryBinding(preference);
                    }
                }
           super.onDestroyView();
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Paints the view white so the fragment placed into the content area is opaque.
            view.setBackgroundColor(Color.WHITE);
        }
        @Override
        public void onResume(){
            // The title is set on every resume, so it comes back when this screen returns from the
            // back stack.
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_aliases);
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int id=item.getItemId();
            // Up does not pop the back stack here; it starts a new PreferenceActivity.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), PreferenceActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // SharedPreferences replaced
            PreferenceManager manager = this.getPreferenceManager();
            // Must run before addPreferencesFromResource so the inflated preferences read and
            // write the named file in private mode, not the default preferences file.
            manager.setSharedPreferencesName(Preferences.preferencesName);
            manager.setSharedPreferencesMode(MODE_PRIVATE);
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            Preference language = findPreference(getResources().getString(R.string.preference_language));
            // The language entry is inflated from XML and then taken off the screen after
            // inflation.
            getPreferenceScreen().removePreference(language);
            Preference preference = findPreference(getResources().getString(R.string.pref_GENERAL_ALIASES));
            // Gives the aliases entry its composed summary as soon as the screen is built.
            attachSummaryBinding(preference);

        }

        @Override
        public void onResume(){
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_general);
        }

    }
    public static class TicketPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Holds the printer list preference so getPairedDevices can fill its choices; it is
         * assigned in onCreatePreferences.
         */
        ListPreference btDevicesList;
        /**
         * Starts with empty lists and fills them from BluetoothPrinter only when three things
         * hold: the enable preference exists, it is enabled (its UI state, not its checked value),
         * and the app has permission. On Android 12 (S) and later that means BLUETOOTH_CONNECT is
         * granted; earlier versions count as granted. In every other case the printer list
         * receives empty arrays.
         */
        public void getPairedDevices() {
            ArrayList<CharSequence> entries = new ArrayList<>();
            ArrayList<CharSequence> entryValues = new ArrayList<>();
            Preference preference = findPreference(getResources().getString(R.string.pref_MOBCENNIK_BLUETOOTH_PRINTER_ENABLE));
            if (preference != null) {
                if(preference.isEnabled()){
                    int v;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        v=App.instance.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                    } else {
                        v=PackageManager.PERMISSION_GRANTED;
                    }
                    if(v==PackageManager.PERMISSION_GRANTED){
                        BluetoothPrinter printer = new BluetoothPrinter(null);
                        // Devices carries two parallel lists: display names for entries and stored
                        // values for entryValues.
                        BluetoothPrinter.Devices devices=printer.getPairedDevices();
                        entries=devices.entries;
                        entryValues=devices.entryValues;
                    }
                }
            }
            // The zero-length and the sized array arguments both produce arrays holding the list
            // contents.
            btDevicesList.setEntries(entries.toArray(new CharSequence[0]));
            btDevicesList.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        }
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // SharedPreferences replaced
            PreferenceManager manager = this.getPreferenceManager();
            manager.setSharedPreferencesName(Preferences.preferencesName);
            manager.setSharedPreferencesMode(MODE_PRIVATE);
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_ticket);
            setHasOptionsMenu(true);
            // Must be assigned before getPairedDevices runs, because that method writes straight
            // into btDevicesList.
            btDevicesList = (ListPreference) findPreference(getResources().getString(R.string.pref_MOBCENNIK_BLUETOOTH_PRINTER));
            getPairedDevices();
            Preference preference = findPreference(getResources().getString(R.string.pref_MOBCENNIK_BLUETOOTH_PRINTER_ENABLE));
            if (preference != null) {
                // Keeps the IP address entry and the Bluetooth printer switch mutually exclusive:
                // switching Bluetooth on (true) disables the IP field, and switching it off
                // enables it again. This applies only when the switch changes. Returning true
                // saves the new value.
                preference.setOnPreferenceChangeListener((preference1, o) -> {
                    if ( o instanceof Boolean) {
                        Boolean value = (Boolean) o;
                        Preference ipAddress = findPreference(getResources().getString(R.string.pref_MOBCENNIK_IP_ADDRESS));
                        ipAddress.setEnabled(!value);
                    }
                    return true;
                });

            }

        }
        @Override
        public void onResume(){
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_ticket);
        }

    }
    public static class OnlinePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // SharedPreferences replaced
            PreferenceManager manager = this.getPreferenceManager();
            manager.setSharedPreferencesName(Preferences.preferencesName);
            manager.setSharedPreferencesMode(MODE_PRIVATE);
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_online);
            setHasOptionsMenu(true);
        }

        @Override
        public void onResume(){
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_online);
        }

    }
    public static class MarkingPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // SharedPreferences replaced
            PreferenceManager manager = this.getPreferenceManager();
            manager.setSharedPreferencesName(Preferences.preferencesName);
            manager.setSharedPreferencesMode(MODE_PRIVATE);
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_marking);
            setHasOptionsMenu(true);
        }

        @Override
        public void onResume(){
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_marking);
        }

    }
    public static class UpdateAppPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // SharedPreferences replaced
            PreferenceManager manager = this.getPreferenceManager();
            manager.setSharedPreferencesName(Preferences.preferencesName);
            manager.setSharedPreferencesMode(MODE_PRIVATE);
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_updateapp);
            setHasOptionsMenu(true);
        }

        @Override
        public void onResume(){
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_update);
        }

    }
    public static class ObmenPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // SharedPreferences replaced
            PreferenceManager manager = this.getPreferenceManager();
            manager.setSharedPreferencesName(Preferences.preferencesName);
            manager.setSharedPreferencesMode(MODE_PRIVATE);
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_obmen);
            setHasOptionsMenu(true);
            // The three lookups assume pref_obmen defines the FTP switch and both categories.
            SwitchPreferenceCompat  switchPreferenceCompat = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_OBMEN_FTP));
            PreferenceCategory netCategory=(PreferenceCategory)findPreference(getResources().getString(R.string.pref_OBMEN_NET_CATEGORY));
            PreferenceCategory ftpCategory=(PreferenceCategory)findPreference(getResources().getString(R.string.pref_OBMEN_FTP_CATEGORY));
            // Initial enabled states come from the stored switch: with FTP off, the network
            // category is active and the FTP category is greyed out.
            netCategory.setEnabled(!switchPreferenceCompat.isChecked());
            ftpCategory.setEnabled(switchPreferenceCompat.isChecked());
            // Keeps the two categories opposite on each toggle; newValue is cast to boolean
            // because the switch delivers a Boolean.
            switchPreferenceCompat.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean checked = (boolean) newValue;
                netCategory.setEnabled(!checked);
                ftpCategory.setEnabled(checked);
                return true;
            });

        }

        @Override
        public void onResume(){
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_obmen);
        }

    }
    public static class ScanPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // SharedPreferences replaced
            PreferenceManager manager = this.getPreferenceManager();
            manager.setSharedPreferencesName(Preferences.preferencesName);
            manager.setSharedPreferencesMode(MODE_PRIVATE);
            // load preferences from XML resource
            addPreferencesFromResource(R.xml.pref_scanner);
            setHasOptionsMenu(true);
        }

        @Override
        public void onResume(){
            super.onResume();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_header_scanner);
        }

    }
    /**
     * Header entries, each tied to one of the fragments above, come from the pref_headers XML.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the delete-images action to the activity's menu before the base class contributes
        // its own items.
        getMenuInflater().inflate(R.menu.delete_images, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // With exactly one fragment left, the generic settings title is restored before going
            // back. onBackPressed then pops the back stack or closes the activity.
            if(getSupportFragmentManager().getFragments().size()==1)
                getSupportActionBar().setTitle(R.string.settings);
            onBackPressed();
            return true;
        }
        if(id==R.id.action_delete_images){
            // Asks for confirmation first. On yes, cleanDirectory deletes the contents of the
            // images directory but keeps the directory itself. Any exception shows an error dialog
            // with its message and skips the "completed" alert. Unlike Up, this branch does not
            // return true; it falls through to super.
            DialogExtentions
                    .question(this, R.string.warning, R.string.question_delete_images, di -> {
                        try {
                            FileUtils.cleanDirectory(new File(Dirs.getInstance().images) );
                        } catch (Exception e) {
                            DialogExtentions.error(this, R.string.warning, e.getMessage());
                            return;
                        }
                        DialogExtentions.alert(this, null, R.string.completed);
                    });

        }
        return super.onOptionsItemSelected(item);
    }
}
