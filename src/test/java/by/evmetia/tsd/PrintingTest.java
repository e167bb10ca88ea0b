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
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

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
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Printing price labels on the TCP label printer (a listener on 127.0.0.1:9100 that keeps what
 * each connection sends), from the main screen into the documents.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrintingTest {

    static final Charset CP1251 = Charset.forName("cp1251");
    static final String TEMPLATE = "#EncodeWindows = Yes\nTEXT \"@name@\"\nTEXT \"@price@ руб.\"\nBARCODE \"@number@\"\nPRINT @33.4@\n";

    private ServerSocket printer;
    private final List<byte[]> jobs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        printer = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!printer.isClosed()) {
                try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream job = new ByteArrayOutputStream();
                    in.transferTo(job);
                    jobs.add(job.toByteArray());
                } catch (IOException ignored) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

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
        DocumentListActivity list = openDocumentList();
        data();
        document("1", "4810000000011");
        list.fetchData(null, null);

        AlertDialog dialog = labelDialogOfTheFirstLine(list);
        EditText quantity = dialog.findViewById(R.id.quantity);
        assertEquals("2", quantity.getText().toString());
        quantity.setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> jobs.size() == 1);

        assertEquals("\nTEXT \"Роза красная\"\nTEXT \"12,50 руб.\"\nBARCODE \"4810000000011\"\nPRINT 3\n",
                new String(jobs.get(0), CP1251));
    }

    @Test
    public void labelIsRefusedWithoutQuantityOrTemplateAndAnUnreachablePrinterIsSaid() throws Exception {
        DocumentListActivity list = openDocumentList();
        data();
        AnaEntity empty = new AnaEntity();
        empty.idAna = "ЦН0";
        empty.name = "Без шаблона";
        empty.ticket = "";
        new AnaDao().insert(empty);
        document("3", "4810000000011");
        list.fetchData(null, null);
        AlertDialog dialog = labelDialogOfTheFirstLine(list);
        EditText quantity = dialog.findViewById(R.id.quantity);
        Spinner ticket = dialog.findViewById(R.id.spinnerTicket);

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

        printer.close(); // the printer is off
        ticket.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> message(ShadowDialog.getLatestDialog()).contains("Connection refused"));
        assertTrue(jobs.isEmpty());
    }

    @Test
    @Config(shadows = PrintingTest.PrinterSocket.class)
    public void labelsOfADocumentOverBluetoothAsOneJob() throws Exception {
        pairPrinter("00:11:22:33:44:55");
        DocumentListActivity list = openDocumentList();
        data();
        document("2", "4810000000011", "4810000000028");
        list.fetchData(null, null);

        rowAction(list, 0, R.id.action_print_ticket);
        confirm(); // every line of the document goes to the printer
        confirm(); // the label picked
        waitFor(() -> PrinterSocket.received.size() > 0 && !ShadowDialog.getLatestDialog().isShowing());

        assertEquals("\nTEXT \"Роза красная\"\nTEXT \"12,50 руб.\"\nBARCODE \"4810000000011\"\nPRINT 2\n"
                + "\nTEXT \"Тюльпан\"\nTEXT \"3 руб.\"\nBARCODE \"4810000000028\"\nPRINT 2\n",
                new String(PrinterSocket.received.toByteArray(), CP1251));
    }

    /** The Bluetooth printer's side of the RFCOMM socket: keeps what the app writes. */
    @Implements(BluetoothSocket.class)
    public static class PrinterSocket extends ShadowBluetoothSocket {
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
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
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
        goods.name = ticketData.split("\n")[0].substring(7);
        goods.ticket_data = ticketData;
        new GoodsDao().writeGoods(goods);
    }

    private static long document(String number, String... barcodes) {
        DocumentEntity document = new DocumentEntity();
        document.number = number;
        document.date = new Date();
        document.vop = new VopDao().getEntityByVop("1");
        long id = new DocumentDao().insert(document);
        for (String barcode : barcodes) {
            DocumentDetailEntity line = new DocumentDetailEntity();
            line.idDocument = id;
            line.barcode = barcode;
            line.quantity = 2;
            new DocumentDetailDao().insert(line);
        }
        return id;
    }

    // ---- helpers

    private static DocumentListActivity openDocumentList() {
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

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the first document and its first line's label dialog (the row's three-dots menu). */
    private static AlertDialog labelDialogOfTheFirstLine(DocumentListActivity list) {
        ListView documents = list.getListView();
        documents.performItemClick(documents.getAdapter().getView(0, null, documents), 0, documents.getAdapter().getItemId(0));
        DocumentItemsActivity lines = next(list, DocumentItemsActivity.class);
        ListView rows = lines.getListView();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.dotsMenu).performClick();
        idle();
        popupItem(R.id.action_print_ticket);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Checks a row of the screen's list and picks an item of the rows' action mode. */
    private static void rowAction(ListActivity activity, int position, int itemId) throws Exception {
        activity.getListView().setItemChecked(position, true);
        idle();
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity.getListView());
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Picks an item of the popup menu shown last. */
    private static void popupItem(int itemId) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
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

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 300 && !met; i++) {
            idle();
            met = condition.getAsBoolean();
            if (!met) Thread.sleep(20);
        }
        assertTrue("timed out", met);
    }
}
