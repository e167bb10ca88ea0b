package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import by.brivenor.extentions.NumberExtentionsKt;
import by.brivenor.searchablespinner.SearchableSpinner;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.ui.documents.DocumentActivity;
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.documents.LoadUnitScanListActivity;
import by.evmetia.tsd.ui.global.activities.ListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.marking.MarkingActivityBy;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;
import by.evmetia.tsd.ui.orders.OrderListActivity;

import com.ncorti.slidetoact.SlideToActView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void setUp() {
        App.deviceManufacturer = "INVENTORY";
        // A spinner selection notifies its listener once, as on a device (not also at once).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Preferences.getSharedPreferences().edit().putBoolean("pref_UPDATEAPP_BACKGROUND", false).commit();
        Preferences.readPreferences();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The documents list, opened from the main screen's menu. */
    private DocumentListActivity openDocumentList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.listViewMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((ButtonMenuItem) menu.getAdapter().getItem(i)).caption().equals(main.getString(R.string.menu_documents_title)))
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.item).performClick();
        }
        return next(main, DocumentListActivity.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void vop(String id, String name, VopPreferences preferences) {
        VopEntity vop = new VopEntity();
        vop.idVop = id;
        vop.name = name;
        vop.preferences = preferences;
        new VopDao().insert(vop);
    }

    private static void orderLine(String number, String barcode, double quantity) {
        DB.getInstance().getDatabase().execSQL(
                "insert into zayavki (dv, num, post, barcode, quant, price, labelcount) values (?, ?, '', ?, ?, 1.5, 7)",
                new Object[]{"2026-12-01T10:00:00", number, barcode, quantity});
    }

    private static void lot(String idLot, String number, String barcode) {
        DB.getInstance().getDatabase().execSQL(
                "insert into lot (idLot, barcode, numberOrder) values (?, ?, ?)", new Object[]{idLot, barcode, number});
    }

    /** A stored document of operation "1" with a line of each barcode, of the given quantity. */
    static long document(String number, double quantity, String... barcodes) {
        DocumentEntity document = new DocumentEntity();
        document.number = number;
        document.date = new Date();
        document.vop = new VopDao().getEntityByVop("1");
        long id = new DocumentDao().insert(document);
        for (String barcode : barcodes) {
            DocumentDetailEntity line = new DocumentDetailEntity();
            line.idDocument = id;
            line.barcode = barcode;
            line.quantity = quantity;
            new DocumentDetailDao().insert(line);
        }
        return id;
    }

    private static void scan(String barcode) {
        App.instance.sendBroadcast(new Intent("inventory.barcode.SCAN").putExtra("barcode", barcode));
        idle();
    }

    /** Checks a row of the screen's list and picks an item of the rows' action mode. */
    static void rowAction(ListActivity activity, int position, int itemId) throws Exception {
        activity.getListView().setItemChecked(position, true);
        idle();
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity.getListView());
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks an item of a searchable spinner through its list dialog. */
    private static void pick(SearchableSpinner spinner, String text) {
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listItems);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    @Test
    public void newDocumentFromTwoOrdersGetsTheirLinesAndLots() {
        DocumentListActivity list = openDocumentList();
        VopPreferences order = new VopPreferences();
        order.isOrder = true;
        vop("1", "Приёмка по заказу", order);
        orderLine("Z1", "4810000000011", 2);
        orderLine("Z1", "4810000000028", 3);
        orderLine("Z2", "4810000000035", 1);
        lot("L1", "Z1", "4810000000011");
        lot("L2", "Z2", "4810000000035");

        list.findViewById(R.id.fab).performClick();
        DocumentActivity header = next(list, DocumentActivity.class);
        pick(header.findViewById(R.id.spinnerVop), "Приёмка");
        assertEquals(View.VISIBLE, header.findViewById(R.id.layoutOrder).getVisibility());

        header.findViewById(R.id.buttonOrderSelect).performClick();
        Intent pickOrders = shadowOf(header).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), pickOrders.getComponent().getClassName());
        assertEquals("1", pickOrders.getStringExtra("vop"));
        shadowOf(header).receiveResult(pickOrders, Activity.RESULT_OK,
                new Intent().putExtra("arr", new ArrayList<>(Arrays.asList("Z1", "Z2"))).putExtra("supplier", ""));
        assertEquals(2, ((ListView) header.findViewById(R.id.selectedOrdersList)).getAdapter().getCount());

        shadowOf(header).clickMenuItem(R.id.action_ok);
        idle();
        assertTrue(header.isFinishing());

        List<DocumentEntity> documents = new DocumentDao().getEntities("1=1", null, null, null, null, null);
        assertEquals(1, documents.size());
        DocumentEntity document = documents.get(0);
        assertEquals("Z1,Z2", document.numberOrders);
        assertEquals("Z1", document.number);
        assertEquals(7, (int) document.labelCount);
        List<DocumentDetailEntity> lines = new DocumentDetailDao().getEntitiesByIdDocument(document.id);
        assertEquals(3, lines.size());
        int lots = 0;
        for (DocumentDetailEntity line : lines) {
            List<ScannedLotEntity> lineLots = new ScannedLotDao().getEntitiesByIdDetail(line.id);
            lots += lineLots == null ? 0 : lineLots.size();
        }
        assertEquals(2, lots);
        assertEquals(3, DB.getInstance().getDatabase().compileStatement(
                "select count(*) from zayavki where processed = 1").simpleQueryForLong());

        list.fetchData(null, null); // as on return to the list
        ListView documentsList = list.getListView();
        documentsList.performItemClick(documentsList.getAdapter().getView(0, null, documentsList), 0, document.id);
        DocumentItemsActivity items = next(list, DocumentItemsActivity.class);
        ListView rows = items.getListView();
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("4810000000028", ((TextView) row.findViewById(R.id.barcode)).getText().toString());
        assertEquals(NumberExtentionsKt.formatQuantity(3.0), ((TextView) row.findViewById(R.id.quantOrder)).getText().toString());
    }

    @Test
    public void demoModeCopiesAtMostTenLinesOfAScannedOrder() {
        DocumentListActivity list = openDocumentList();
        VopPreferences order = new VopPreferences();
        order.isOrder = true;
        vop("1", "Приёмка по заказу", order);
        for (int i = 10; i < 22; i++) {
            orderLine("Z9", "48100000000" + i, 1);
        }

        list.findViewById(R.id.fab).performClick();
        DocumentActivity header = next(list, DocumentActivity.class);
        pick(header.findViewById(R.id.spinnerVop), "Приёмка");
        header.findViewById(R.id.buttonOrderSearch).performClick();
        idle();
        ((EditText) header.dialogScanOrder.findViewById(R.id.inputText)).setText(" Z9 ");
        header.dialogScanOrder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Z9", ((EditText) header.findViewById(R.id.documentNumber)).getText().toString());

        shadowOf(header).clickMenuItem(R.id.action_ok);
        idle();

        DocumentEntity document = new DocumentDao().getEntities("1=1", null, null, null, null, null).get(0);
        assertEquals(10, new DocumentDetailDao().getEntitiesByIdDocument(document.id).size());
    }

    @Test
    public void loadUnitsOfTheOrderAreScanned() {
        DocumentListActivity list = openDocumentList();
        VopPreferences units = new VopPreferences();
        units.isOrder = true;
        units.controlUnitLoad = true;
        vop("1", "Приёмка по грузовым местам", units);
        orderLine("Z5", "4810000000011", 2);
        DB.getInstance().getDatabase().execSQL("insert into unitload (code, barcode, numberOrder, skuBarcode) values"
                + " ('001', 'UL1', 'Z5', '4810000000011'), ('002', 'UL2', 'Z5', '4810000000011')");

        list.findViewById(R.id.fab).performClick();
        DocumentActivity header = next(list, DocumentActivity.class);
        pick(header.findViewById(R.id.spinnerVop), "грузовым");
        header.findViewById(R.id.buttonOrderSelect).performClick();
        shadowOf(header).receiveResult(shadowOf(header).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("arr", new ArrayList<>(Arrays.asList("Z5"))));
        assertEquals(View.VISIBLE, header.findViewById(R.id.buttonScanLoadUnit).getVisibility());

        header.findViewById(R.id.buttonScanLoadUnit).performClick();
        Intent scanIntent = shadowOf(header).getNextStartedActivity();
        LoadUnitScanListActivity scanner = Robolectric.buildActivity(LoadUnitScanListActivity.class, scanIntent).setup().get();
        assertEquals("0 из 2", ((TextView) scanner.findViewById(R.id.accepted)).getText().toString());
        scan("UL2");
        assertEquals("1 из 2", ((TextView) scanner.findViewById(R.id.accepted)).getText().toString());
        assertEquals(1, DB.getInstance().getDatabase().compileStatement(
                "select scanned from unitload where barcode = 'UL2'").simpleQueryForLong());
        scanner.onBackPressed();
        shadowOf(header).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        shadowOf(header).clickMenuItem(R.id.action_ok);
        idle();
        confirm(); // not every load unit is confirmed
        assertTrue(header.isFinishing());
        assertEquals(1, new DocumentDao().getEntities("1=1", null, null, null, null, null).size());
    }

    @Test
    public void scanScrollsToTheLineAndALineIsDeleted() throws Exception {
        DocumentListActivity list = openDocumentList();
        vop("1", "Инвентаризация", new VopPreferences());
        String[] barcodes = new String[40];
        for (int i = 0; i < barcodes.length; i++) {
            barcodes[i] = String.valueOf(4810000000100L + i);
        }
        long id = document("15", 1, barcodes);
        list.fetchData(null, null);

        ListView documents = list.getListView();
        documents.performItemClick(documents.getAdapter().getView(0, null, documents), 0, documents.getAdapter().getItemId(0));
        DocumentItemsActivity lines = next(list, DocumentItemsActivity.class);
        assertEquals(40, lines.getListView().getAdapter().getCount());

        scan(barcodes[33]);
        assertEquals(33, lines.getListView().getSelectedItemPosition());

        rowAction(lines, 5, R.id.action_delete);
        confirm();
        assertNull(new DocumentDetailDao().getEntityByBarcode(id, barcodes[5]));
        assertEquals(39, lines.getListView().getAdapter().getCount());
    }

    @Test
    public void markedLineOpensMarking() {
        DocumentListActivity list = openDocumentList();
        VopPreferences marking = new VopPreferences();
        marking.isMarking = true;
        vop("1", "Приёмка маркированного товара", marking);
        DB.getInstance().getDatabase().execSQL("insert into goods (barcode, naim, flags) values ('4810000000011', 'Молоко', 64)");
        long id = document("23", 1, "4810000000011");
        list.fetchData(null, null);
        ListView documents = list.getListView();
        documents.performItemClick(documents.getAdapter().getView(0, null, documents), 0, documents.getAdapter().getItemId(0));
        DocumentItemsActivity lines = next(list, DocumentItemsActivity.class);

        ListView rows = lines.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ShadowActivity.IntentForResult started = shadowOf(lines).getNextStartedActivityForResult();
        assertEquals(MarkingActivityBy.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(333, started.requestCode);
        assertEquals(new DocumentDetailDao().getEntityByBarcode(id, "4810000000011").id, started.intent.getLongExtra("idDetail", 0));
    }

    @Test
    public void documentIsEditedLockedUnloadedToTheArchiveAndRestored() throws Exception {
        File exchange = new File(App.instance.getFilesDir(), "obmen");
        exchange.mkdirs();
        Preferences.getSharedPreferences().edit().putString("pref_OBMEN_TYPE", "3") // JSON
                .putString("pref_OBMEN_DIR", exchange.getPath()).commit();
        Preferences.readPreferences();
        DocumentListActivity list = openDocumentList();
        vop("1", "Инвентаризация", new VopPreferences());
        long id = document("21", 1, "4810000000011");
        list.fetchData(null, null);

        rowAction(list, 0, R.id.action_edit);
        DocumentActivity header = next(list, DocumentActivity.class);
        EditText number = header.findViewById(R.id.documentNumber);
        assertEquals("21", number.getText().toString());
        number.setText("21А");
        shadowOf(header).clickMenuItem(R.id.action_ok);
        assertEquals("21А", new DocumentDao().getEntityById_2(id).number);

        rowAction(list, 0, R.id.action_unload); // an open document is not unloaded
        assertEquals(0, exchange.list().length);
        rowAction(list, 0, R.id.action_lock);
        assertEquals(1, new DocumentDao().getEntityById_2(id).closed);
        rowAction(list, 0, R.id.action_unload);
        confirm();
        for (int i = 0; i < 100 && new DocumentDao().getEntityById_2(id).processed == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, exchange.list().length);
        assertEquals(1, new DocumentDao().getEntityById_2(id).processed);
        list.fetchData(null, null);
        assertNull(list.getListView().getAdapter());

        SwitchCompat archive = list.findViewById(R.id.switchForActionBar);
        archive.setChecked(true);
        assertEquals(1, list.getListView().getAdapter().getCount());
        rowAction(list, 0, R.id.action_undo);
        assertEquals(0, new DocumentDao().getEntityById_2(id).processed);
        assertNull(list.getListView().getAdapter());
    }

    @Test
    public void headerOfAnOrderDocumentIsEditedWithoutPickingOrders() throws Exception {
        DocumentListActivity list = openDocumentList();
        VopPreferences order = new VopPreferences();
        order.isOrder = true;
        vop("1", "Приёмка по заказу", order);
        long id = document("31", 1, "4810000000011");
        list.fetchData(null, null);

        rowAction(list, 0, R.id.action_edit);
        DocumentActivity header = next(list, DocumentActivity.class);
        ((EditText) header.findViewById(R.id.documentNumber)).setText("31Б");
        ((EditText) header.findViewById(R.id.documentComment)).setText("Поставка от 02.12");
        shadowOf(header).clickMenuItem(R.id.action_ok);
        idle();

        android.app.Dialog alert = ShadowDialog.getLatestDialog(); // no "no order" alert
        assertNull(alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(header.isFinishing());
        DocumentEntity document = new DocumentDao().getEntityById_2(id);
        assertEquals("31Б", document.number);
        assertEquals("Поставка от 02.12", document.comment);
    }

    @Test
    public void lockedDocumentIsDeletedBySliding() throws Exception {
        DocumentListActivity list = openDocumentList();
        vop("1", "Инвентаризация", new VopPreferences());
        long id = document("22", 1, "4810000000011");
        list.fetchData(null, null);

        rowAction(list, 0, R.id.action_delete); // an open document is not deleted
        assertNotNull(new DocumentDao().getEntityById_2(id));

        rowAction(list, 0, R.id.action_lock);
        rowAction(list, 0, R.id.action_delete);
        SlideToActView slide = ShadowDialog.getLatestDialog().findViewById(R.id.slide);
        slide.completeSlider();
        idle();
        assertNull(new DocumentDao().getEntityById_2(id));
        assertNull(new DocumentDetailDao().getEntitiesByIdDocument(id));
        assertNull(list.getListView().getAdapter());
    }

    @Test
    public void orderNumbersAndPerDayDocumentNumbers() {
        String yesterday = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 86400000L));
        Preferences.getSharedPreferences().edit().putBoolean("pref_GENERAL_AUTODOCNUM", true)
                .putString("DocumentNumber", yesterday + "007").commit();
        Preferences.readPreferences();
        DocumentListActivity list = openDocumentList();
        VopPreferences order = new VopPreferences();
        order.isOrder = true;
        vop("1", "Приёмка по заказу", order);
        vop("2", "Инвентаризация", new VopPreferences());
        orderLine("Z1", "4810000000011", 1);
        orderLine("Z2", "4810000000028", 1);

        list.findViewById(R.id.fab).performClick();
        DocumentActivity header = next(list, DocumentActivity.class);
        EditText number = header.findViewById(R.id.documentNumber);
        pick(header.findViewById(R.id.spinnerVop), "Инвентаризация");
        assertEquals("1", number.getText().toString()); // yesterday's counter is not continued
        pick(header.findViewById(R.id.spinnerVop), "Приёмка");
        assertEquals("2", number.getText().toString());

        header.findViewById(R.id.buttonOrderSearch).performClick();
        idle();
        scan("Z1"); // a scan fills the order dialog and confirms it
        assertEquals("Z1", number.getText().toString());
        header.findViewById(R.id.buttonOrderSearch).performClick();
        idle();
        ((EditText) header.dialogScanOrder.findViewById(R.id.inputText)).setText("Z404");
        header.dialogScanOrder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(header.getString(R.string.alert_order_not_found),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Z1", number.getText().toString());
        header.findViewById(R.id.buttonOrderSelect).performClick();
        shadowOf(header).receiveResult(shadowOf(header).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("arr", new ArrayList<>(Arrays.asList("Z2", "Z1"))));
        assertEquals(2, ((ListView) header.findViewById(R.id.selectedOrdersList)).getAdapter().getCount());
        assertEquals("Z2", number.getText().toString());

        shadowOf(header).clickMenuItem(R.id.action_ok);
        idle();
        assertEquals("Z1,Z2", new DocumentDao().getEntities("1=1", null, null, null, null, null).get(0).numberOrders);
    }
}
