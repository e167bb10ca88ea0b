package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import by.brivenor.searchablespinner.SearchableSpinner;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.stubs.BackOfficeServer;
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.global.activities.ListActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Printing price labels, from the main screen into the documents: on the TCP label printer (a
 * listener on 127.0.0.1:9100 that keeps what each connection sends) or on a paired Bluetooth printer
 * (Robolectric's Bluetooth shadows, the RFCOMM socket's output kept by PrinterSocket); the bouquet
 * ticket then goes to the back office (the stand-in BackOfficeServer).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrintingTest {

    /**
     * Every assertion decodes printer payloads with this charset, so the expected Cyrillic text
     * only matches if the app encodes in cp1251.
     */
    static final Charset CP1251 = Charset.forName("cp1251");
    static final String TEMPLATE = "#EncodeWindows = Yes\nTEXT \"@name@\"\nTEXT \"@price@ руб.\"\nBARCODE \"@number@\"\nPRINT @33.4@\n";

    /**
     * Fresh for each test; holds the back office folder of the bouquet test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket printer;
    /**
     * One entry per accepted connection. The accept thread writes it and test threads read it,
     * hence the copy-on-write list.
     */
    private final List<byte[]> jobs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Binding fails if port 9100 is already taken on the machine, so a listener left open
        // elsewhere breaks setUp.
        printer = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            // Closing the socket makes a blocked accept throw; the exception is swallowed and this
            // check then ends the loop.
            while (!printer.isClosed()) {
                try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream job = new ByteArrayOutputStream();
                    // Reads until the app closes its end, so a job is only added once that
                    // connection's whole payload has arrived.
                    in.transferTo(job);
                    jobs.add(job.toByteArray());
                } catch (IOException ignored) {
                }
            }
        });
        // Daemon, so a thread still blocked in accept never keeps the JVM alive.
        accept.setDaemon(true);
        accept.start();

        // commit writes synchronously, so the values are stored before readPreferences loads them;
        // background app updates are switched off as well.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_MOBCENNIK_ENABLE", true)
                .putBoolean("pref_MOBCENNIK_DIRECT_PRINT", true)
                .putString("pref_MOBCENNIK_IP_ADDRESS", "127.0.0.1")
                .putBoolean("pref_UPDATEAPP_BACKGROUND", false)
                .commit();
        Preferences.readPreferences();
    }

    @After
    public void tearDown() throws IOException {
        printer.close();
    }

    @Test
    public void labelOfALine() throws Exception {
        // The list activity is opened before the rows exist, hence the explicit fetchData reload
        // after seeding.
        DocumentListActivity list = openDocumentList();
        data();
        // Arguments are the document number, the line quantity, then the barcodes; here one line
        // of two roses.
        DocumentsTest.document("1", 2, "4810000000011");
        list.fetchData(null, null);

        AlertDialog dialog = labelDialogOfTheFirstLine(list);
        EditText quantity = dialog.findViewById(R.id.quantity);
        // The dialog pre-fills the line's quantity, 2; the 3 typed next must reach the PRINT line.
        assertEquals("2", quantity.getText().toString());
        quantity.setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Printing runs off the main thread, so the test polls until the listener has stored
        // exactly one job.
        waitFor(() -> jobs.size() == 1);

        assertEquals("\nTEXT \"Роза красная\"\nTEXT \"12,50 руб.\"\nBARCODE \"4810000000011\"\nPRINT 3\n",
                new String(jobs.get(0), CP1251));
    }

    @Test
    public void labelOfALineWithADollarSignInTheGoodsName() throws Exception {
        // A "$" in a ticket_data value is printed as it is, not read as a group reference.
        DocumentListActivity list = openDocumentList();
        data();
        // A goods item seeded after data(), whose name carries a dollar sign.
        goods("4810000000035", "@name@|Ваза 10$\n@price@|25\n@number@|4810000000035");
        DocumentsTest.document("4", 1, "4810000000035");
        list.fetchData(null, null);

        AlertDialog dialog = labelDialogOfTheFirstLine(list);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> jobs.size() == 1);

        assertEquals("\nTEXT \"Ваза 10$\"\nTEXT \"25 руб.\"\nBARCODE \"4810000000035\"\nPRINT 1\n",
                new String(jobs.get(0), CP1251));
    }

    @Test
    public void labelIsRefusedWithoutQuantityOrTemplateAndAnUnreachablePrinterIsSaid() throws Exception {
        DocumentListActivity list = openDocumentList();
        data();
        // A second label with an empty template, used to reach the template check.
        AnaEntity empty = new AnaEntity();
        empty.idAna = "ЦН0";
        empty.name = "Без шаблона";
        empty.ticket = "";
        new AnaDao().insert(empty);
        DocumentsTest.document("3", 2, "4810000000011");
        list.fetchData(null, null);
        AlertDialog dialog = labelDialogOfTheFirstLine(list);
        EditText quantity = dialog.findViewById(R.id.quantity);
        Spinner ticket = dialog.findViewById(R.id.spinnerTicket);

        // Zero counts as no quantity: an error dialog appears and the label dialog stays open.
        quantity.setText("0");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Не введено количество!", message(ShadowDialog.getLatestDialog()));
        assertTrue(dialog.isShowing());

        quantity.setText("1");
        ticket.setSelection(0); // the labels are sorted by name: "Без шаблона" first
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(list.getString(R.string.label_template_not_set), message(ShadowDialog.getLatestDialog()));
        assertTrue(dialog.isShowing());

        // With the listener closed, the next connect fails, and waitFor covers the error dialog
        // that appears asynchronously.
        printer.close(); // the printer is off
        ticket.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // message returns an empty string when the latest dialog has no message view, so this
        // polling never fails on null.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).contains("Connection refused"));
        assertTrue(jobs.isEmpty());
    }

    @Test
    @Config(shadows = PrintingTest.PrinterSocket.class)
    public void labelsOfADocumentOverBluetoothAsOneJob() throws Exception {
        // Resets the shared socket buffer, so bytes from earlier tests do not leak into this
        // assertion.
        pairPrinter("00:11:22:33:44:55");
        DocumentListActivity list = openDocumentList();
        data();
        // Two lines of two each, so both labels print with PRINT 2 in one stream, the rose first.
        DocumentsTest.document("2", 2, "4810000000011", "4810000000028");
        list.fetchData(null, null);

        DocumentsTest.rowAction(list, 0, R.id.action_print_ticket);
        confirm(); // every line of the document goes to the printer
        confirm(); // the label picked
        // Waiting for both the bytes and the latest dialog to close keeps the assertion from
        // reading a half-written job.
        waitFor(() -> PrinterSocket.received.size() > 0 && !ShadowDialog.getLatestDialog().isShowing());

        assertEquals("\nTEXT \"Роза красная\"\nTEXT \"12,50 руб.\"\nBARCODE \"4810000000011\"\nPRINT 2\n"
                + "\nTEXT \"Тюльпан\"\nTEXT \"3 руб.\"\nBARCODE \"4810000000028\"\nPRINT 2\n",
                new String(PrinterSocket.received.toByteArray(), CP1251));
    }

    @Test
    @Config(shadows = PrintingTest.PrinterSocket.class)
    public void bouquetTicketOverBluetoothThenUnloadAndARepeatAfterTheCountdown() throws Exception {
        pairPrinter("00:11:22:33:44:55");
        File office = folder.newFolder("backoffice");
        Files.writeString(new File(office, "users.json").toPath(), "{\"petrova\": {\"pass\": \"1\", \"name\": \"Петрова А.\","
                + " \"module\": \"FlowerShop\", \"bits\": \"1\", \"stocks\": [{\"id\": \"S1\", \"name\": \"Салон на Немиге\", \"main\": true}]}}");
        // Port 0 lets the server pick a free port; start returns it and the online preferences
        // then use it.
        BackOfficeServer server = new BackOfficeServer(office, 0);
        int port = server.start();
        try {
            // Startup login is turned off, leaving the explicit login below as the one that signs
            // in.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("pref_ONLINE_ENABLE", true)
                    .putString("pref_ONLINE_SERVER", "127.0.0.1")
                    .putString("pref_ONLINE_PORT", String.valueOf(port))
                    .putBoolean("pref_ONLINE_LOGIN_ON_STARTUP", false)
                    .commit();
            Preferences.readPreferences();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            login(main, "petrova", "1");
            DocumentListActivity list = openDocumentList(main);
            data();
            AnaEntity ticket = new AnaEntity();
            ticket.idAna = "ЦН2";
            ticket.name = "Букет";
            // Besides the goods placeholders, this template uses @stock@ and @barcode@; the
            // assertion expects the user's main stock name and the bouquet number B-7.
            ticket.ticket = "BOUQUET @name@|@number@|@price@ руб.|@stock@|@barcode@\n";
            new AnaDao().insert(ticket);
            // The name goes into the document comment and comes back as @name@, dollar sign
            // included.
            long id = bouquet("B-7", "Букет $5 «Весна»");
            list.fetchData(null, null);

            // from the list: the ticket, then the bouquet goes to the back office
            DocumentsTest.rowAction(list, 0, R.id.action_print_ticket);
            pickTicket("Букет");
            waitFor(() -> unloaded(office) == 1);
            // 20.5 is the bouquet's total, 2 x 8.25 + 1 x 4.
            assertEquals("BOUQUET Букет $5 «Весна»|B-7|20.5 руб.|Салон на Немиге|B-7\n",
                    new String(PrinterSocket.received.toByteArray(), CP1251));
            assertTrue(Files.readString(new File(office, "documents/001.txt").toPath()).contains("B-7"));
            // The unload marks the document processed, which is why it is found in the archive
            // below.
            waitFor(() -> new DocumentDao().getEntityById_2(id).processed == 1);

            // again from the bouquet's lines (in the archive now): a repeat unload waits for the countdown
            ((SwitchCompat) list.findViewById(R.id.switchForActionBar)).setChecked(true);
            ListView documents = list.getListView();
            documents.performItemClick(documents.getAdapter().getView(0, null, documents), 0, documents.getAdapter().getItemId(0));
            DocumentItemsActivity lines = next(list, DocumentItemsActivity.class);
            shadowOf(lines).clickMenuItem(R.id.action_print);
            pickTicket("Букет");
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textView) != null);
            TextView countdown = ShadowDialog.getLatestDialog().findViewById(R.id.textView);
            waitFor(() -> countdown.getText().toString().startsWith("Повторная выгрузка букета возможна через"));
            // Splitting on "BOUQUET" yields one more part than there are occurrences, so 2 means
            // the ticket printed again while the unload was held back.
            assertEquals(2, new String(PrinterSocket.received.toByteArray(), CP1251).split("BOUQUET").length - 1);
            assertEquals(1, unloaded(office));
            // With a paused looper, time only moves when advanced; six minutes lets the countdown
            // end so the second unload can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
            waitFor(() -> unloaded(office) == 2);
        } finally {
            server.close();
        }
    }

    /** The Bluetooth printer's side of the RFCOMM socket: keeps what the app writes. */
    @Implements(BluetoothSocket.class)
    public static class PrinterSocket extends ShadowBluetoothSocket {
        /**
         * Static because the app creates its own sockets; every socket writes into this one
         * buffer, which pairPrinter resets.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return received;
        }
    }

    /** A paired printer (an imaging device) chosen in the settings, as the settings screen lists it. */
    private static void pairPrinter(String address) {
        PrinterSocket.received.reset();
        // Robolectric's default adapter, enabled so the app sees Bluetooth as on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        // The int constructor of BluetoothClass is called through reflection to give the device
        // the imaging major class.
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        // Listing the device as bonded makes it appear among the paired devices.
        shadowOf(adapter).setBondedDevices(Set.of(device));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_MOBCENNIK_BLUETOOTH_PRINTER_ENABLE", true)
                .putString("pref_MOBCENNIK_BLUETOOTH_PRINTER", address)
                .commit();
        Preferences.readPreferences();
    }

    // ---- the app's data: the label template (analytics of type "ЦН"), goods, operation

    private static void data() {
        DB.getInstance().getDatabase().execSQL("insert into van (van, naim) values ('ЦН', 'Ценники')");
        AnaEntity label = new AnaEntity();
        label.idAna = "ЦН1";
        label.name = "Ценник 40x30";
        label.ticket = TEMPLATE;
        new AnaDao().insert(label);
        // ticket_data holds one "@key@|value" line per placeholder, with the name line first.
        goods("4810000000011", "@name@|Роза красная\n@price@|12,50\n@number@|4810000000011");
        goods("4810000000028", "@name@|Тюльпан\n@price@|3\n@number@|4810000000028");
        VopEntity vop = new VopEntity();
        vop.idVop = "1";
        vop.name = "Переоценка";
        vop.preferences = new VopPreferences();
        new VopDao().insert(vop);
    }

    private static void goods(String barcode, String ticketData) {
        GoodsEntity goods = new GoodsEntity();
        goods.barcode = barcode;
        goods.mainBarcode = "";
        // The first line must be the @name@ one: substring(7) skips "@name@|", so "@name@|Роза
        // красная" gives "Роза красная".
        goods.name = ticketData.split("\n")[0].substring(7);
        goods.ticket_data = ticketData;
        new GoodsDao().writeGoods(goods);
    }

    /** A bouquet (operation "99") of two lines, 2 x 8.25 + 4. */
    private static long bouquet(String number, String name) {
        VopEntity vop = new VopEntity();
        vop.idVop = "99";
        vop.name = "Букет";
        vop.preferences = new VopPreferences();
        new VopDao().insert(vop);
        DocumentEntity document = new DocumentEntity();
        document.number = number;
        document.comment = name;
        document.date = new Date();
        document.vop = vop;
        long id = new DocumentDao().insert(document);
        // Quantity and price for each line: the rose 2 x 8.25, the tulip 1 x 4.
        double[][] lines = {{2, 8.25}, {1, 4}};
        for (int i = 0; i < lines.length; i++) {
            DocumentDetailEntity line = new DocumentDetailEntity();
            line.idDocument = id;
            line.barcode = i == 0 ? "4810000000011" : "4810000000028";
            line.quantity = lines[i][0];
            line.price = lines[i][1];
            new DocumentDetailDao().insert(line);
        }
        // The caller keeps this id to poll the processed flag after the unload.
        return id;
    }

    private static int unloaded(File office) {
        String[] files = new File(office, "documents").list();
        // list() returns null until the server has created the documents folder, which counts as
        // nothing unloaded.
        return files == null ? 0 : files.length;
    }

    /** Picks the label by name in the select-a-label dialog and confirms it. */
    private static void pickTicket(String name) {
        // Idles first, so the dialog opened by the preceding click is the latest one.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SearchableSpinner spinner = dialog.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Matches on the item's toString; if no item matches, the spinner keeps its current
            // selection.
            if (spinner.getAdapter().getItem(i).toString().equals(name))
                spinner.setSelection(i);
        }
        confirm();
    }

    // ---- helpers

    private static DocumentListActivity openDocumentList() {
        // setup creates, starts and resumes the main activity before its menu is clicked.
        return openDocumentList(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static DocumentListActivity openDocumentList(MainActivity main) {
        menuEntry(main, R.string.menu_documents_title).performClick();
        return next(main, DocumentListActivity.class);
    }

    /** The view of the main menu's entry with this caption. */
    private static View menuEntry(MainActivity main, int caption) {
        ListView menu = main.findViewById(R.id.listViewMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((ButtonMenuItem) menu.getAdapter().getItem(i)).caption().equals(main.getString(caption)))
                return menu.getAdapter().getView(i, null, menu).findViewById(R.id.item);
        }
        throw new AssertionError(main.getString(caption) + " not in the menu");
    }

    /** Logs in to the back office (the stand-in) through the main menu. */
    private static void login(MainActivity main, String login, String pass) throws InterruptedException {
        menuEntry(main, R.string.menu_login).performClick();
        idle();
        // The login dialog is taken as whichever dialog was shown last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText(login);
        ((EditText) dialog.findViewById(R.id.pass)).setText(pass);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Login finishes asynchronously; a non-null loggedUser on the shared online state signals
        // that it has.
        waitFor(() -> Preferences.online.loggedUser != null);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric records started intents instead of launching them; this takes the next
        // recorded one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from that very intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the first document and its first line's label dialog (the row's three-dots menu). */
    private static AlertDialog labelDialogOfTheFirstLine(DocumentListActivity list) {
        ListView documents = list.getListView();
        // Clicking the first row opens that document's lines.
        documents.performItemClick(documents.getAdapter().getView(0, null, documents), 0, documents.getAdapter().getItemId(0));
        DocumentItemsActivity lines = next(list, DocumentItemsActivity.class);
        ListView rows = lines.getListView();
        // The row's three-dots button opens a popup menu, which shows only after the looper runs.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.dotsMenu).performClick();
        idle();
        popupItem(R.id.action_print_ticket);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Picks an item of the popup menu shown last. */
    private static void popupItem(int itemId) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the list itself or a view wrapping it under
        // android.R.id.list.
        ListView popup = content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) popup.getAdapter().getItem(i)).getItemId() == itemId) {
                popup.performItemClick(popup.getAdapter().getView(i, null, popup), i, popup.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("not in the menu");
    }

    /**
     * Presses the positive button of the latest dialog and lets the resulting callbacks run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        // In paused looper mode, nothing posted to the main thread runs until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Up to 300 rounds with 20 ms sleeps, about six seconds plus idling time. Each round idles
        // first, so main-thread callbacks posted by worker threads are delivered before the check.
        for (int i = 0; i < 300 && !met; i++) {
            idle();
            met = condition.getAsBoolean();
            if (!met) Thread.sleep(20);
        }
        // Fails with "timed out" if the condition never held.
        assertTrue("timed out", met);
    }
}
