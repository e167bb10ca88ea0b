package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.stubs.BackOfficeServer;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Online work with the back-office server, from the main screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OnlineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File data;
    BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("backoffice");
        write("users.json", "{\"ivanov\": {\"pass\": \"123\", \"name\": \"Иванов И.\", \"module\": \"base\", \"bits\": \"1\","
                + " \"stocks\": [{\"id\": \"S1\", \"name\": \"Склад 1\", \"main\": true}, {\"id\": \"S2\", \"name\": \"Склад 2\", \"main\": false}]}}");
        write("settings/ivanov.json", "[{\"pref_GENERAL_SHOW_MENU_CHECKORDERPICKING\": true}]");
        server = new BackOfficeServer(data, 0);
        int port = server.start();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_ONLINE_ENABLE", true)
                .putString("pref_ONLINE_SERVER", "127.0.0.1")
                .putString("pref_ONLINE_PORT", String.valueOf(port))
                .putBoolean("pref_ONLINE_LOGIN_ON_STARTUP", false)
                .putBoolean("pref_UPDATEAPP_BACKGROUND", false)
                .commit();
        Preferences.readPreferences();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void loginWithWrongAndRightPasswordTakesServerSettings() {
        MainActivity main = start();
        assertNull(menuEntry(main, R.string.check_order_picking));

        login(main, "ivanov", "000");
        assertNull(Preferences.online.loggedUser);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Неверный логин или пароль"));

        login(main, "ivanov", "123");
        assertEquals("Иванов И.", Preferences.online.loggedUser.name);
        assertEquals("S1", Preferences.online.loggedUser.stock.key);
        assertTrue(((TextView) main.findViewById(R.id.info)).getText().toString().contains("Иванов И."));
        // the setting the server pushed shows the check of order picking in the menu
        assertTrue(Preferences.general.menuCheckOrderPicking);
        assertNotNull(menuEntry(main, R.string.check_order_picking));
    }

    @Test
    public void chooseStock() throws Exception {
        MainActivity main = start();
        login(main, "ivanov", "123");

        main.findViewById(R.id.buttonStock).performClick();
        idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(list.getListView()).performItemClick(1);
        waitFor(() -> new File(data, "stock/ivanov.txt").exists() && "S2".equals(Preferences.online.loggedUser.stock.key));

        assertEquals("S2", read("stock/ivanov.txt"));
        assertTrue(((TextView) main.findViewById(R.id.buttonStock)).getText().toString().contains("Склад 2"));
    }

    @Test
    public void downloadBaseOnline() throws Exception {
        File db = tmp.newFile("tsd.db");
        db.delete();
        SQLiteDatabase base = SQLiteDatabase.openOrCreateDatabase(db, null);
        base.execSQL("CREATE TABLE goods (barcode TEXT, naim TEXT, price REAL)");
        base.execSQL("INSERT INTO goods VALUES ('4810001', 'Молоко', 2.5)");
        base.close();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "base.zip")))) {
            zip.putNextEntry(new ZipEntry("tsd.db"));
            zip.write(Files.readAllBytes(db.toPath()));
        }
        MainActivity main = start();
        login(main, "ivanov", "123");

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_load_data));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> new GoodsDao().getEntityByBarcode("4810001") != null);

        assertEquals("Молоко", new GoodsDao().getEntityByBarcode("4810001").name);
    }

    @Test
    public void checkOrderPicking() throws Exception {
        write("orderpicking/A-15.txt", "Заказ A-15 собран полностью");
        MainActivity main = start();
        login(main, "ivanov", "123");

        click(menuEntry(main, R.string.check_order_picking));
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.inputText)).setText("A-15");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("собран"));

        assertEquals("Заказ A-15 собран полностью", text(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void testConnection() throws Exception {
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_test));
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals(main.getString(R.string.success)));

        server.close();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_test));
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals(main.getString(R.string.timeout)));
    }

    // --- helpers

    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    void login(MainActivity main, String login, String pass) {
        click(menuEntry(main, R.string.menu_login));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText(login);
        ((EditText) dialog.findViewById(R.id.pass)).setText(pass);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog process = ShadowDialog.getLatestDialog();
        waitFor(() -> process.getWindow().getDecorView().findViewById(android.R.id.button1).getVisibility() == View.VISIBLE
                || !process.isShowing());
    }

    /** The view of the main menu's entry with this caption, or null. */
    View menuEntry(MainActivity main, int caption) {
        ListView list = main.findViewById(R.id.listViewMenu);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ButtonMenuItem) adapter.getItem(i)).caption().equals(main.getString(caption)))
                return adapter.getView(i, null, list).findViewById(R.id.item);
        return null;
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    /** The text of a dialog: its message, else every text in it. */
    static String text(Dialog dialog) {
        if (dialog == null) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null && message.getText().length() > 0) return message.getText().toString();
        TextView own = dialog.findViewById(R.id.message);
        return own != null ? own.getText().toString() : "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void write(String name, String text) throws Exception {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }
}
