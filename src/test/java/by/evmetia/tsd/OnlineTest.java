/*
 * Runs the app's online features against a BackOfficeServer that serves and writes files under a
 * temporary data folder. setUp writes the users and their pushed settings, starts the server on a
 * free port and points the online preferences at it. Each test then builds MainActivity, logs in
 * through the menu and drives screens with Robolectric. The checks look at both the device
 * database and the files the server left behind. The main looper is paused, so the helpers drain
 * it after each action, and waitFor polls up to 30 seconds for results that a single drain does
 * not yet show.
 */
package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import by.brivenor.searchablespinner.SearchableSpinner;
import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.stubs.BackOfficeServer;
import by.evmetia.tsd.ui.documents.DocumentActivity;
import by.evmetia.tsd.ui.documents.DocumentItemActivity;
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.documents.LoadUnitScanListActivity;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.goods.GoodsListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.marking.MarkingActivityBy;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Online work with the back-office server, from the main screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OnlineTest {

    /**
     * A new folder for each test, removed afterwards. It holds the server's data and the database
     * built by the batch test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Separates fields in the files the server writes for unloaded documents and order statuses.
     * Records within them are split by a carriage return.
     */
    static final String ESC = "\u001B";

    /**
     * The server's root; write and read resolve their names against it.
     */
    File data;
    BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("backoffice");
        // Two users. The first has two stocks, with S1 marked main, so login picks S1. The second
        // has a different module and no stocks.
        write("users.json", "{\"ivanov\": {\"pass\": \"123\", \"name\": \"Иванов И.\", \"module\": \"base\", \"bits\": \"1\","
                + " \"stocks\": [{\"id\": \"S1\", \"name\": \"Склад 1\", \"main\": true}, {\"id\": \"S2\", \"name\": \"Склад 2\", \"main\": false}]},"
                + " \"petrov\": {\"pass\": \"456\", \"name\": \"Петров П.\", \"module\": \"BestPrices\"}}");
        // Settings pushed at the first user's login. This one turns on the check-order-picking
        // menu entry, which is absent before login.
        write("settings/ivanov.json", "[{\"pref_GENERAL_SHOW_MENU_CHECKORDERPICKING\": true}]");
        // Port 0 lets start() take a free port and return it; the port is then written into the
        // preferences.
        server = new BackOfficeServer(data, 0);
        App.deviceManufacturer = "INVENTORY";
        int port = server.start();

        // Online on, login at startup and background update off by default. Tests that need other
        // values change them with setting() before start().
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
    public void loginAtStartWithWrongThenRightPasswordTakesServerSettingsAndLogout() {
        setting("pref_ONLINE_LOGIN_ON_STARTUP", true);
        MainActivity main = start();
        assertNull(menuEntry(main, R.string.check_order_picking));

        enter("ivanov", "000"); // in the login dialog shown at start
        // A wrong password leaves no logged user and shows the server's error text in the latest
        // dialog.
        assertNull(Preferences.online.loggedUser);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains("Неверный логин или пароль"));

        login(main, "ivanov", "123");
        assertEquals("Иванов И.", Preferences.online.loggedUser.name);
        assertEquals("S1", Preferences.online.loggedUser.stock.key);
        assertTrue(((TextView) main.findViewById(R.id.info)).getText().toString().contains("Иванов И."));
        // the setting the server pushed shows the check of order picking in the menu
        assertTrue(Preferences.general.menuCheckOrderPicking);
        assertNotNull(menuEntry(main, R.string.check_order_picking));

        // Logout clears the user, and the menu offers login again.
        click(menuEntry(main, R.string.menu_logout));
        assertNull(Preferences.online.loggedUser);
        assertNotNull(menuEntry(main, R.string.menu_login));
    }

    @Test
    public void chooseStock() throws Exception {
        MainActivity main = start();
        login(main, "ivanov", "123");

        main.findViewById(R.id.buttonStock).performClick();
        idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is the second stock. The server records the choice in a file named after the
        // login, and the app updates its in-memory stock. waitFor needs both, since they do not
        // change in the same drain.
        shadowOf(list.getListView()).performItemClick(1);
        waitFor(() -> new File(data, "stock/ivanov.txt").exists() && "S2".equals(Preferences.online.loggedUser.stock.key));

        assertEquals("S2", read("stock/ivanov.txt"));
        // The stock button's caption takes the chosen stock's name.
        assertTrue(((TextView) main.findViewById(R.id.buttonStock)).getText().toString().contains("Склад 2"));
    }

    @Test
    public void baseIsDownloadedOnlineWithBatches() throws Exception {
        File db = new File(tmp.getRoot(), "tsd.db");
        SQLiteDatabase base = SQLiteDatabase.openOrCreateDatabase(db, null);
        // Builds a small database with one goods row and one batch row, then zips it as tsd.db
        // inside base-batches.zip. The server gives this archive only when batches are requested.
        base.execSQL("CREATE TABLE goods (barcode TEXT, naim TEXT, price REAL)");
        base.execSQL("INSERT INTO goods VALUES ('4810001', 'Молоко', 2.5)");
        base.execSQL("CREATE TABLE batch (idbatch TEXT, barcode TEXT)");
        base.execSQL("INSERT INTO batch VALUES ('P1', '4810001')");
        base.close();
        // the base with batches, which the server gives only when they are asked for
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "base-batches.zip")))) {
            zip.putNextEntry(new ZipEntry("tsd.db"));
            zip.write(Files.readAllBytes(db.toPath()));
        }
        MainActivity main = start();
        login(main, "ivanov", "123");

        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_load_data));
        idle();
        AlertDialog load = (AlertDialog) ShadowDialog.getLatestDialog();
        // Switching batches on in the load dialog makes the request ask for the archive with
        // batches.
        load.findViewById(R.id.switchBatch).performClick();
        load.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the completion message, then checks that both the goods and the batch were
        // imported.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("Завершено"));

        assertEquals("Молоко", new GoodsDao().getEntityByBarcode("4810001").name);
        assertEquals(1, new BatchDao().getBatchCount("4810001"));
    }

    @Test
    public void checkOrderPicking() throws Exception {
        // The server answers a check for order A-15 with the text of this file, which the app
        // shows as the dialog message.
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
    public void connectionIsTestedAtStartAndFromTheMenu() throws Exception {
        setting("pref_ONLINE_TEST_CONNECT", true);
        MainActivity main = start();
        // With the connection test on at startup, the app shows the success string. After the
        // server is closed, the test from the menu ends with the timeout string.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals(main.getString(R.string.success)));

        server.close();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_test));
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals(main.getString(R.string.timeout)));
    }


    @Test
    public void closedDocumentIsUnloadedAndArchived() throws Exception {
        MainActivity main = start();
        login(main, "ivanov", "123");
        vop("1", "Инвентаризация", new VopPreferences());
        long id = DocumentsTest.document("31", 2, "4810000000011");
        DocumentListActivity list = openDocumentList(main);

        // A document must be locked before it can be unloaded. The confirmation starts the upload,
        // and processed becomes 1 when it finishes.
        DocumentsTest.rowAction(list, 0, R.id.action_lock);
        DocumentsTest.rowAction(list, 0, R.id.action_unload);
        confirm();
        waitFor(() -> new DocumentDao().getEntityById_2(id).processed == 1);

        // The first unload goes to 001.txt. Its header record holds the document number as the
        // second ESC field, and the next record starts with the line's barcode.
        String[] unloaded = read("documents/001.txt").split("\r");
        assertEquals("31", unloaded[0].split(ESC)[1]);
        assertEquals("4810000000011", unloaded[1].split(ESC)[0]);
    }

    @Test
    public void teamDocumentIsCreatedJoinedAndRefreshed() throws Exception {
        MainActivity main = start();
        login(main, "ivanov", "123");
        VopPreferences team = new VopPreferences();
        team.isOrder = true;
        team.allowTeamWork = true;
        vop("1", "Приёмка вдвоём", team);
        orderLine("Z1", "4810000000011", 5);
        DocumentListActivity list = openDocumentList(main);

        // created on the server with the new document
        newDocumentFromOrderZ1(list, "вдвоём");
        File[] created = new File(data, "teamwork").listFiles();
        assertEquals(1, created.length);
        JsonObject document = JsonParser.parseString(read("teamwork/" + created[0].getName())).getAsJsonObject();
        assertEquals("Z1", document.get("number").getAsString());
        assertEquals("ivanov", document.get("loginUser").getAsString());
        // The server's date is rewritten so the join can be shown to take the date from the server
        // and not the current time.
        document.addProperty("date", "2026-11-20T12:30:00");
        write("teamwork/" + created[0].getName(), document.toString());

        // joined from a second list
        DocumentListActivity second = openDocumentList(main);
        // Joining from a second list offers the server's open team documents. Picking the only one
        // creates a second local document.
        second.onOptionsItemSelected(shadowOf(second).getOptionsMenu().findItem(R.id.action_join));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog documents = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, documents.getListView().getAdapter().getCount());
        shadowOf(documents.getListView()).performItemClick(0);
        idle();
        List<DocumentEntity> joined = new DocumentDao().getEntities("1=1", null, null, null, "_id", null);
        assertEquals(2, joined.size());
        // The joined copy carries the server document's id as uuid and the team flag, and its date
        // shows the rewritten server time.
        assertEquals(document.get("id").getAsString(), joined.get(1).uuid);
        assertEquals(1, joined.get(1).teamWork);
        assertEquals("20-11-2026 12:30", DateExtentions.toString(joined.get(1).date, "dd-MM-yyyy HH:mm"));

        // refreshed with the lines another device sent
        document.getAsJsonObject("lines").add("petrov:1", JsonParser.parseString("{\"barcode\": \"4810000000011\", \"quantity\": 3}"));
        write("teamwork/" + created[0].getName(), document.toString());
        second.fetchData(null, null);
        ListView rows = second.getListView();
        // The list order is not fixed, so the row is chosen by matching the joined document's id.
        int position = rows.getAdapter().getItemId(0) == joined.get(1).id ? 0 : 1;
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getAdapter().getItemId(position));
        next(second, DocumentItemsActivity.class);
        // Opening the lines screen of a team document fetches the server's lines, and their total
        // lands in quantityTeam.
        waitFor(() -> new DocumentDetailDao().getEntityByBarcode(joined.get(1).id, "4810000000011").quantityTeam == 3);
    }

    @Test
    public void teamRefreshSetsTotalsOfItsOwnDocumentOnly() throws Exception {
        // Server lines exist only for A, though both local documents have the same barcode.
        // Opening A must set its total and leave B at 0.
        write("teamwork/A.json", "{\"id\": \"A\", \"number\": \"1\", \"closed\": false,"
                + " \"lines\": {\"petrov:1\": {\"barcode\": \"4810000000011\", \"quantity\": 3}}}");
        MainActivity main = start();
        login(main, "ivanov", "123");
        vop("1", "Приёмка вдвоём", new VopPreferences());
        long a = teamDocument("A");
        long b = teamDocument("B");
        DocumentListActivity list = openDocumentList(main);
        open(list, list.getListView().getAdapter().getItemId(0) == a ? 0 : 1, DocumentItemsActivity.class);
        waitFor(() -> new DocumentDetailDao().getEntityByBarcode(a, "4810000000011").quantityTeam == 3);
        assertEquals(0, new DocumentDetailDao().getEntityByBarcode(b, "4810000000011").quantityTeam, 0);
    }

    @Test
    public void teamRefreshSetsTotalsAfterABarcodeThisDocumentHasNoLineFor() throws Exception {
        // Another member scanned goods this terminal has not; the totals listed after them still arrive.
        write("teamwork/A.json", "{\"id\": \"A\", \"number\": \"1\", \"closed\": false, \"lines\": {"
                + "\"petrov:1\": {\"barcode\": \"4810000000028\", \"quantity\": 2},"
                + " \"petrov:2\": {\"barcode\": \"4810000000011\", \"quantity\": 3}}}");
        MainActivity main = start();
        login(main, "ivanov", "123");
        vop("1", "Приёмка вдвоём", new VopPreferences());
        long a = teamDocument("A");
        DocumentListActivity list = openDocumentList(main);
        open(list, 0, DocumentItemsActivity.class);
        waitFor(() -> new DocumentDetailDao().getEntityByBarcode(a, "4810000000011").quantityTeam == 3);
    }

    @Test
    public void teamLineTakenByTheServerIsKeptAfterTheLinesListIsGone() throws Exception {
        // The server document starts with no lines, so a barcode found in it afterwards can only
        // have come from this entry.
        write("teamwork/A.json", "{\"id\": \"A\", \"number\": \"1\", \"closed\": false, \"lines\": {}}");
        MainActivity main = start();
        login(main, "ivanov", "123");
        vop("1", "Приёмка вдвоём", new VopPreferences());
        LineEntryTest.goods("4810000000011", "Молоко", 2.5, false, 0, null);
        long a = DocumentsTest.document("A", 0);
        DB.getInstance().getDatabase().execSQL("update dok set uuid = 'A', teamwork = 1 where _id = ?", new Object[]{a});
        DocumentListActivity list = openDocumentList(main);
        ListView rows = list.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, a);
        ActivityController<DocumentItemsActivity> lines = Robolectric.buildActivity(DocumentItemsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // Opens line entry, then pauses, stops and destroys the lines list beneath it, as the
        // system may do. The entry must still send and save the line without that screen.
        lines.get().findViewById(R.id.fab).performClick();
        lines.pause().stop();
        DocumentItemActivity entry = next(lines.get(), DocumentItemActivity.class);
        lines.destroy(); // the system took the lines list back

        scan("4810000000011");
        LineEntryTest.ok(entry);
        // The entry screen resets its name field to the prompt once the line is saved. The server
        // file then holds the barcode, and exactly one local line exists.
        waitFor(() -> entry.getString(R.string.enter_barcode).equals(((TextView) entry.findViewById(R.id.name)).getText().toString()));
        assertTrue(read("teamwork/A.json").contains("4810000000011"));
        assertEquals(1, LineEntryTest.lines(a).size());
    }

    @Test
    public void loadUnitsAreCheckedInBestPrices() throws Exception {
        MainActivity main = start();
        login(main, "petrov", "456");
        VopPreferences units = new VopPreferences();
        units.isOrder = true;
        // With load-unit control on, the document needs its load units scanned. Both units in the
        // table belong to order Z5.
        units.controlUnitLoad = true;
        vop("1", "Приёмка по грузовым местам", units);
        orderLine("Z5", "4810000000011", 2);
        DB.getInstance().getDatabase().execSQL("insert into unitload (code, barcode, numberOrder, skuBarcode) values"
                + " ('001', 'UL1', 'Z5', '4810000000011'), ('002', 'UL2', 'Z5', '4810000000011')");
        DocumentListActivity list = openDocumentList(main);
        list.findViewById(R.id.fab).performClick();
        DocumentActivity header = next(list, DocumentActivity.class);
        pick(header.findViewById(R.id.spinnerVop), "грузовым");
        header.findViewById(R.id.buttonOrderSelect).performClick();
        // Feeds the order picker's result directly: an "arr" list holding Z5.
        shadowOf(header).receiveResult(shadowOf(header).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("arr", new ArrayList<>(Arrays.asList("Z5"))));

        header.findViewById(R.id.buttonScanLoadUnit).performClick();
        LoadUnitScanListActivity scanner = next(header, LoadUnitScanListActivity.class);
        // Only UL2 is scanned, so the checked units the server records list just that one, under
        // order Z5.
        scan("UL2");
        shadowOf(scanner).clickMenuItem(R.id.action_ok);
        waitFor(scanner::isFinishing);

        JsonObject checked = JsonParser.parseString(read("unitload/001.txt")).getAsJsonObject();
        assertEquals("Z5", checked.get("orderNumber").getAsString());
        assertEquals(1, checked.getAsJsonArray("units").size());
        assertEquals("UL2", checked.getAsJsonArray("units").get(0).getAsJsonObject().get("barcode").getAsString());
    }

    @Test
    public void teamDocumentUnloadClosesItOnTheServerOrTellsWhyNot() throws Exception {
        // A is open on the server and B is already closed there. C has no server file, so the
        // three unloads cover the three answers.
        write("teamwork/A.json", "{\"id\": \"A\", \"number\": \"1\", \"closed\": false, \"lines\": {}}");
        write("teamwork/B.json", "{\"id\": \"B\", \"number\": \"2\", \"closed\": true, \"lines\": {}}");
        MainActivity main = start();
        login(main, "ivanov", "123");
        vop("1", "Приёмка вдвоём", new VopPreferences());
        long open = teamDocument("A");
        long closedByAnother = teamDocument("B");
        long unknown = teamDocument("C");
        DocumentListActivity list = openDocumentList(main);

        unload(list, open);
        waitFor(() -> new DocumentDao().getEntityById_2(open).processed == 1);
        assertEquals(main.getString(R.string.alert_document_unloaded), text(ShadowDialog.getLatestDialog()));
        // Unloading an open team document closes it in the server file and marks it processed
        // here.
        assertTrue(read("teamwork/A.json").contains("\"closed\":true"));

        unload(list, closedByAnother);
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals(main.getString(R.string.alert_document_already_closed_another_user)));
        confirm();
        // When another device already closed it, the app says so. After confirming, the document
        // is still marked processed locally.
        assertEquals(1, new DocumentDao().getEntityById_2(closedByAnother).processed);

        unload(list, unknown);
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals("Документ не найден на сервере"));
        // An unknown document gets the server's not-found message and stays unprocessed.
        assertEquals(0, new DocumentDao().getEntityById_2(unknown).processed);
    }

    @Test
    public void orderStatusIsSentWithANewDocumentFromAnOrder() throws Exception {
        setting("pref_ONLINE_SEND_ORDER_STATUS", true);
        MainActivity main = start();
        login(main, "ivanov", "123");
        VopPreferences order = new VopPreferences();
        order.isOrder = true;
        vop("1", "Приёмка по заказу", order);
        orderLine("Z1", "4810000000011", 5);
        DocumentListActivity list = openDocumentList(main);

        newDocumentFromOrderZ1(list, "заказу");

        // With order status sending on, creating a document from order Z1 makes the server write
        // this ESC-joined record. Exactly one document is created.
        assertEquals("1" + ESC + "1" + ESC + "Z1", read("orderstatus/001.txt"));
        assertEquals(1, new DocumentDao().getEntities("1=1", null, null, null, null, null).size());
    }

    @Test
    public void goodsUnknownHereAreRequestedOnline() throws Exception {
        // The server's goods list as semicolon-separated fields; the first three are the barcode,
        // the name and the price checked below.
        write("goods.csv", "4810002;Кефир;1.8;10;;;;;\n");
        MainActivity main = start();
        login(main, "ivanov", "123");
        VopPreferences online = new VopPreferences();
        online.onlineGoodsRequest = true;
        vop("1", "Приёмка", online);
        DocumentsTest.document("51", 2);
        DocumentItemsActivity lines = open(openDocumentList(main), 0, DocumentItemsActivity.class);
        lines.findViewById(R.id.fab).performClick();
        DocumentItemActivity entry = next(lines, DocumentItemActivity.class);

        // A barcode missing from the local goods is asked of the server, stored locally, and shown
        // in the entry screen.
        scan("4810002");
        waitFor(() -> "Кефир".equals(((TextView) entry.findViewById(R.id.name)).getText().toString()));
        assertEquals(1.8, new GoodsDao().getEntityByBarcode("4810002").price, 0.001);

        // A barcode the server lacks gives the not-found alert and stores nothing.
        scan("4810003"); // the server does not know it either
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals(main.getString(R.string.goods_not_found)));
        assertNull(new GoodsDao().getEntityByBarcode("4810003"));
    }

    @Test
    public void priceCheckAsksTheServerFirstWhenSwitchedOn() throws Exception {
        write("goods.csv", "4810002;Кефир;1.8;10;;;;;\n");
        MainActivity main = start();
        // A local price of 2.5 against the server's 1.8. Seeing 1.8 shows that the online mode of
        // the price check asks the server before the local table.
        DB.getInstance().getDatabase().execSQL("insert into goods (barcode, naim, price) values ('4810002', 'Кефир', 2.5)");
        login(main, "ivanov", "123");
        click(menuEntry(main, R.string.menu_price_check_title));
        GoodsListActivity check = next(main, GoodsListActivity.class);
        shadowOf(check).clickMenuItem(R.id.action_online_ik);

        scan("4810002");
        waitFor(() -> check.getListView().getAdapter() != null);
        assertEquals(1.8, ((GoodsEntity) check.getListView().getAdapter().getItem(0)).price, 0.001);
        scan("4810003");
        waitFor(() -> text(ShadowDialog.getLatestDialog()).equals(main.getString(R.string.goods_not_found)));
    }

    @Test
    public void lotInfoComesFromTheServer() throws Exception {
        // 01, the GTIN, 21 and serial 0000001: the code stored after the scan below, and the name
        // of the server file that answers for it.
        String lot = "0104601234567890210000001";
        write("lots/" + lot + ".txt", "<b>Молоко 3,2%</b><br>Введена в оборот");
        MainActivity main = start();
        login(main, "ivanov", "123");
        VopPreferences marking = new VopPreferences();
        marking.isMarking = true;
        marking.allowNewLot = true;
        vop("1", "Приёмка маркированного товара", marking);
        DB.getInstance().getDatabase().execSQL("insert into goods (barcode, gtin, naim, flags) values ('4601234567890', '04601234567890', 'Молоко 3,2%', 64)");
        DocumentsTest.document("41", 2, "4601234567890");
        DocumentItemsActivity lines = open(openDocumentList(main), 0, DocumentItemsActivity.class);
        ListView rows = lines.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        MarkingActivityBy marking1 = Robolectric.buildActivity(MarkingActivityBy.class,
                shadowOf(lines).getNextStartedActivityForResult().intent).setup().get();
        scan(lot + "\u001D93dGVz");

        // the row menu holds "lot info" only on an emulator (Preferences.isAVD), which the tests
        // may not pose as: the tap is given to the row menu's listener
        lotInfo(marking1);
        WebView info = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // The server's HTML is loaded into the info dialog's web view as given.
        assertEquals("<b>Молоко 3,2%</b><br>Введена в оборот", shadowOf(info).getLastLoadDataWithBaseURL().data);

        new File(data, "lots/" + lot + ".txt").delete();
        // With the file removed, the server's not-found text appears as a plain message instead.
        lotInfo(marking1);
        assertEquals("Марка не найдена", text(ShadowDialog.getLatestDialog()));
    }

    // --- helpers

    static void setting(String key, boolean value) {
        // Committed, then reread, so the static Preferences hold the value before the next
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
        Preferences.readPreferences();
    }

    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the work the activity posted during startup, such as the startup login dialog,
        // before the test looks for it.
        idle();
        return main;
    }

    void login(MainActivity main, String login, String pass) {
        click(menuEntry(main, R.string.menu_login));
        enter(login, pass);
    }

    /** Logs in through the login dialog on screen. */
    void enter(String login, String pass) {
        // Uses the dialog on screen, so the menu or startup must have opened it first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText(login);
        ((EditText) dialog.findViewById(R.id.pass)).setText(pass);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog process = ShadowDialog.getLatestDialog();
        // Waits until the progress dialog shows its positive button or has closed, meaning login
        // finished either way. A failed login leaves the error in it.
        waitFor(() -> process.getWindow().getDecorView().findViewById(android.R.id.button1).getVisibility() == View.VISIBLE
                || !process.isShowing());
    }

    /** Makes a new document from order Z1 in the header screen, with the operation named with this word. */
    void newDocumentFromOrderZ1(DocumentListActivity list, String vop) {
        list.findViewById(R.id.fab).performClick();
        DocumentActivity header = next(list, DocumentActivity.class);
        pick(header.findViewById(R.id.spinnerVop), vop);
        header.findViewById(R.id.buttonOrderSelect).performClick();
        // Fakes the order picker's answer: order Z1 with an empty supplier. Saving then finishes
        // the header screen.
        shadowOf(header).receiveResult(shadowOf(header).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("arr", new ArrayList<>(Arrays.asList("Z1"))).putExtra("supplier", ""));
        shadowOf(header).clickMenuItem(R.id.action_ok);
        waitFor(header::isFinishing);
    }

    /** The view of the main menu's entry with this caption, or null. */
    static View menuEntry(MainActivity main, int caption) {
        ListView list = main.findViewById(R.id.listViewMenu);
        ListAdapter adapter = list.getAdapter();
        // Returns null when no entry has the caption, which lets tests assert that an entry is
        // absent.
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ButtonMenuItem) adapter.getItem(i)).caption().equals(main.getString(caption)))
                return adapter.getView(i, null, list).findViewById(R.id.item);
        return null;
    }

    DocumentListActivity openDocumentList(MainActivity main) {
        click(menuEntry(main, R.string.menu_documents_title));
        return next(main, DocumentListActivity.class);
    }

    /** Opens the row's screen by a click on it. */
    static <T extends Activity> T open(ListActivity list, int position, Class<T> type) {
        ListView rows = list.getListView();
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getAdapter().getItemId(position));
        return next(list, type);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Drains the looper after setup, unlike MarkingTest's next, so work posted at start has
        // run before the test continues.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void vop(String id, String name, VopPreferences preferences) {
        VopEntity vop = new VopEntity();
        vop.idVop = id;
        vop.name = name;
        vop.preferences = preferences;
        new VopDao().insert(vop);
    }

    static void orderLine(String number, String barcode, double quantity) {
        // Inserts an order line dated by the given string, with an empty supplier.
        DB.getInstance().getDatabase().execSQL("insert into zayavki (dv, num, post, barcode, quant) values (?, ?, '', ?, ?)",
                new Object[]{"2026-12-01T10:00:00", number, barcode, quantity});
    }

    /** A locked team document of operation "1" with one line. */
    static long teamDocument(String uuid) {
        long id = DocumentsTest.document(uuid, 2, "4810000000011");
        // The update sets the uuid to match a server file name, marks the document as team work,
        // and marks it locked so it can be unloaded.
        DB.getInstance().getDatabase().execSQL("update dok set uuid = ?, teamwork = 1, closed = 1 where _id = ?", new Object[]{uuid, id});
        return id;
    }

    /** Unloads the document from the list, confirming the question. */
    static void unload(DocumentListActivity list, long id) throws Exception {
        // Reloads the list so documents inserted after it was opened appear. The helper fails if
        // the id is still not among the rows.
        list.fetchData(null, null);
        ListAdapter rows = list.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemId(i) == id) {
                DocumentsTest.rowAction(list, i, R.id.action_unload);
                confirm();
                return;
            }
        throw new AssertionError("no document " + id);
    }

    /** Asks for the information on the first lot of the marking screen, from the lot's row menu. */
    static void lotInfo(MarkingActivityBy marking) {
        // Remembers the current dialog so the wait below needs a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        ListView lots = marking.findViewById(R.id.listView);
        lots.getAdapter().getView(0, null, lots).findViewById(R.id.dotsMenu).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(new RoboMenuItem(R.id.action_lot_info));
        // Waits for a new dialog that is showing and has no textView view, so a dialog that does
        // have that view is passed over until the answer's dialog replaces it.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog().findViewById(R.id.textView) != null));
    }

    /** Picks an item of a searchable spinner through its list dialog. */
    static void pick(SearchableSpinner spinner, String text) {
        // A touch-up event opens the spinner's list dialog, and the first item whose text contains
        // the word is clicked.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        throw new AssertionError(text + " not in the list");
    }

    static void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("inventory.barcode.SCAN").putExtra("barcode", barcode));
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    /** The text of a dialog: its message, else every text in it. */
    static String text(Dialog dialog) {
        if (dialog == null) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        // The platform message view if it has text, else the app's own message view, else an empty
        // string. A null dialog also gives an empty string, so waits compare safely before any
        // dialog exists.
        if (message != null && message.getText().length() > 0) return message.getText().toString();
        TextView own = dialog.findViewById(R.id.message);
        return own != null ? own.getText().toString() : "";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // A 30-second deadline. The looper is drained before each check, so work posted by the
        // last action is seen on the first try.
        long end = System.currentTimeMillis() + 30000;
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
        // Creates missing folders, so names with subfolders such as teamwork or lots work. The
        // text is written as UTF-8, which read uses too.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }
}
