/*
 * Robolectric tests that drive the settings flow from the main screen: the password gate, each
 * header screen, the exchange and FTP preferences, deleting images, font scale and camera
 * scanning. The private helpers run in a fixed order. enterPassword taps the navigation item,
 * fills the dialog and idles the main looper. openSettings builds a PreferenceActivity from the
 * intent the main activity started for a result, and openHeader taps a header and returns the
 * fragment it opens. close finishes the settings screen and hands a result back to main, which is
 * where the tests expect changed values to take effect.
 */
package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.goods.GoodsListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.obmen.lsfusion.ObmenType;
import by.evmetia.tsd.ui.preference.PreferenceActivity;

import com.google.android.material.navigation.NavigationView;

import net.mm2d.preference.Header;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh activity for each test; the helpers read the activities it starts and the dialogs it
     * shows.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed, so the navigation view and its menu exist before
        // a test taps them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void settingsOpenWithTheRightPasswordOnly() {
        // A wrong password starts nothing and leaves the message_bad_pass text in the latest
        // dialog.
        enterPassword("0000");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.message_bad_pass), latestMessage());

        // Preferences.pass is the value the dialog accepts; only then is PreferenceActivity
        // started.
        enterPassword(Preferences.pass);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(PreferenceActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void everyHeaderOpensItsScreen() {
        PreferenceActivity settings = openSettings();
        // titles and keys are parallel arrays: the key at index i must be on the screen opened by
        // the title at index i, so a new header needs an entry at the same index in both.
        int[] titles = {R.string.pref_header_general, R.string.pref_header_ticket, R.string.pref_header_online,
                R.string.pref_header_marking, R.string.pref_header_update, R.string.pref_header_obmen,
                R.string.pref_header_scanner};
        String[] keys = {"pref_GENERAL_FONT_SCALE", "pref_MOBCENNIK_BLUETOOTH_PRINTER", "pref_ONLINE_PORT",
                "pref_marking_trim_tail", "pref_UPDATEAPP_SERVER", "pref_OBMEN_TYPE", "pref_SCAN_CAMERA_KEY"};
        for (int i = 0; i < titles.length; i++) {
            PreferenceFragmentCompat screen = openHeader(settings, titles[i]);
            assertNotNull(keys[i], screen.findPreference(keys[i]));
            // Only the general screen, index 0, is also checked for the missing language item and
            // its nested aliases screen.
            if (i == 0) {
                assertNull(screen.findPreference("preference_language"));
                screen.findPreference("pref_GENERAL_ALIASES").performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The nested screen is listed after the general screen, so it sits at index 1 of
                // the fragment list.
                Fragment aliases = settings.getSupportFragmentManager().getFragments().get(1);
                assertNotNull(((PreferenceFragmentCompat) aliases).findPreference("pref_GENERAL_ALIAS_DATE1"));
                // Pops the aliases screen first so that the pop below returns to the header list;
                // openHeader reads fragment 0 and would otherwise find a stale screen.
                settings.getSupportFragmentManager().popBackStackImmediate();
            }
            settings.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void exchangeTypeAndFolderAreTakenWhenSettingsClose() {
        PreferenceActivity settings = openSettings();
        PreferenceFragmentCompat obmen = openHeader(settings, R.string.pref_header_obmen);

        // callChangeListener followed by the setter does what a user's choice does: the listener
        // may refuse the value, and the setter alone would skip it.
        ListPreference type = obmen.findPreference(settings.getString(R.string.pref_OBMEN_TYPE));
        if (type.callChangeListener("1"))
            type.setValue("1");
        EditTextPreference dir = obmen.findPreference(settings.getString(R.string.pref_OBMEN_DIR));
        if (dir.callChangeListener("/tmp/obmen"))
            dir.setText("/tmp/obmen");
        // Before the screen closes, the static still holds the earlier type, SQLite.
        assertEquals(ObmenType.SQLite, Preferences.obmen.type);

        close(settings);
        // After close, the value "1" set above is expected to read back as ObmenType.CSV, and the
        // folder text as set.
        assertEquals(ObmenType.CSV, Preferences.obmen.type);
        assertEquals("/tmp/obmen", Preferences.obmen.dir);
    }

    @Test
    public void ftpSwitchShowsTheFtpCategory() {
        PreferenceActivity settings = openSettings();
        PreferenceFragmentCompat obmen = openHeader(settings, R.string.pref_header_obmen);
        // A category's own isEnabled is always false; its state shows in its preferences.
        Preference netDir = obmen.findPreference(settings.getString(R.string.pref_OBMEN_DIR));
        Preference ftpServer = obmen.findPreference(settings.getString(R.string.pref_OBMEN_FTP_SERVER));
        // With the FTP switch off, the network folder is editable and the FTP server field is not.
        assertTrue(netDir.isEnabled());
        assertFalse(ftpServer.isEnabled());

        SwitchPreferenceCompat ftpSwitch = obmen.findPreference(settings.getString(R.string.pref_OBMEN_FTP));
        // One click turns the switch on; the two fields then swap their enabled states.
        ftpSwitch.performClick();
        assertTrue(ftpSwitch.isChecked());
        assertTrue(ftpServer.isEnabled());
        assertFalse(netDir.isEnabled());
    }

    @Test
    public void deleteImagesEmptiesTheImagesFolder() throws Exception {
        // The image is written into the app's images folder before settings open, so the menu
        // action has something to delete.
        File image = new File(Dirs.getInstance().images, "4810000000011.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        PreferenceActivity settings = openSettings();

        shadowOf(settings).clickMenuItem(R.id.action_delete_images);
        // The menu item only asks first; the file stays until the positive button is pressed.
        assertTrue(image.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is posted to the main looper and runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(image.exists());
        // Only the folder's contents go; the folder itself must still exist.
        assertTrue(new File(Dirs.getInstance().images).isDirectory());
    }

    @Test
    public void fontSizeScalesTheScreensOpenedAfter() {
        PreferenceActivity settings = openSettings();
        ((ListPreference) openHeader(settings, R.string.pref_header_general).findPreference("pref_GENERAL_FONT_SCALE")).setValue("3");
        // The scale applies to screens created after settings close. That is why the check below
        // builds a new goods list, expecting the list value "3" to give a fontScale of 1.2.
        close(settings);
        assertEquals(1.2f, goodsList().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void cameraKeyScansWithTheCameraOnceSwitchedOn() {
        // A goods row with the scanned barcode is inserted so that the scan result below matches
        // one item.
        GoodsEntity milk = new GoodsEntity();
        milk.barcode = "4810000000011";
        milk.name = "МОЛОКО";
        new GoodsDao().insert(milk);
        PreferenceActivity settings = openSettings();
        // Clicking the switch turns camera scanning on before the goods list is opened.
        openHeader(settings, R.string.pref_header_scanner).findPreference("pref_SCAN_CAMERA_ENABLE").performClick();
        close(settings);

        GoodsListActivity goods = goodsList();
        // The test expects a volume-up key press to start the scanner intent for a result.
        goods.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Intent camera = shadowOf(goods).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", camera.getAction());
        // The scanner returns the barcode in the SCAN_RESULT extra; the list is then expected to
        // hold the one matching row.
        shadowOf(goods).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", milk.barcode));
        assertEquals(1, goods.getListView().getCount());
    }

    /**
     * finish() alone does not reach main in Robolectric. receiveResult feeds main's result handler
     * with the intent main started for a result. It consumes that queued intent, so close works
     * once for each openSettings.
     */
    private void close(PreferenceActivity settings) {
        settings.finish();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    private GoodsListActivity goodsList() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_spr_goods, 0);
        // The goods list is built from the intent main started when the menu item was tapped, and
        // it is fully set up.
        return Robolectric.buildActivity(GoodsListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void enterPassword(String password) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The latest dialog after the tap is the password dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the OK click runs before the caller checks
        // what was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the AlertDialog's message view.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private PreferenceActivity openSettings() {
        enterPassword(Preferences.pass);
        // peek rather than get leaves the intent queued, so close can later consume it to deliver
        // the result.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
    }

    /**
     * Taps the header with this title in the header list and returns the fragment it opens.
     */
    private static PreferenceFragmentCompat openHeader(PreferenceActivity settings, int title) {
        // Assumes the header list is the first child of the content view's first child; a change
        // to that layout breaks the lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        ListView headers = (ListView) root.getChildAt(0);
        for (int i = 0; i < headers.getCount(); i++) {
            Header header = (Header) headers.getAdapter().getItem(i);
            // Headers are matched by their resolved title text; getTitle gives a CharSequence,
            // hence contentEquals.
            if (settings.getString(title).contentEquals(header.getTitle(settings.getResources()))) {
                // performItemClick with the row's view fires the list's item listener as a tap
                // would.
                headers.performItemClick(headers.getAdapter().getView(i, null, headers), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // Index 0 assumes the opened screen is the only fragment, which holds because the
                // tests pop each screen before opening the next.
                Fragment fragment = settings.getSupportFragmentManager().getFragments().get(0);
                return (PreferenceFragmentCompat) fragment;
            }
        }
        // Fails the test when no header carries the title.
        throw new AssertionError("no header " + settings.getString(title));
    }
}
