/*
 * Checks the rules that the line entry enforces on OK for various operation settings. These cover
 * required and expired dates, required fields, price bounds and quantities from an attached order,
 * goods outside the order, zero and fractional quantities, analytics choices and batches. Each
 * test reuses LineEntryTest's helpers to seed an operation with chosen VopPreferences and a
 * document, open the entry, scan and press OK. A refused OK shows a dialog message that
 * shownMessage reads and clears. orderLine puts order rows straight into the zayavki table with
 * SQL.
 */
package by.evmetia.tsd;

import static by.evmetia.tsd.LineEntryTest.BREAD;
import static by.evmetia.tsd.LineEntryTest.MILK;
import static by.evmetia.tsd.LineEntryTest.add;
import static by.evmetia.tsd.LineEntryTest.goods;
import static by.evmetia.tsd.LineEntryTest.idle;
import static by.evmetia.tsd.LineEntryTest.lines;
import static by.evmetia.tsd.LineEntryTest.ok;
import static by.evmetia.tsd.LineEntryTest.openLineEntry;
import static by.evmetia.tsd.LineEntryTest.scan;
import static by.evmetia.tsd.LineEntryTest.shownMessage;
import static by.evmetia.tsd.LineEntryTest.startWithDocument;
import static by.evmetia.tsd.LineEntryTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.ui.batch.FillBatchActivity;
import by.evmetia.tsd.ui.documents.DocumentItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The operation's rules for a line, as the line entry applies them on OK.
 */
@RunWith(RobolectricTestRunner.class)
public class LineRulesTest {

    @Before
    public void setUp() {
        // This is the same static setting as in LineEntryTest, needed here because scan() is
        // reused.
        App.deviceManufacturer = "INVENTORY";
    }

    private static void orderLine(String number, String barcode, double quantity, double price, double minPrice, double maxPrice) {
        // Writes an order row directly with SQL, bypassing the DAOs. The num value must equal the
        // document's numberOrders for the entry to find the row. Bounds of 0 appear in tests that
        // do not check prices.
        DB.getInstance().getDatabase().execSQL(
                "insert into zayavki (num, barcode, quant, price, minprice, maxprice) values (?, ?, ?, ?, ?, ?)",
                new Object[]{number, barcode, quantity, price, minPrice, maxPrice});
    }

    @Test
    public void requiredDateAndFieldAndExpiredDate() {
        VopPreferences preferences = new VopPreferences();
        preferences.requestDate1 = true;
        preferences.requiredDate1 = true;
        preferences.banExpiredDate1 = true;
        preferences.requestField1 = true;
        preferences.requiredField1 = true;
        long id = startWithDocument(preferences, null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        DocumentItemActivity entry = openLineEntry(id, add(false));
        scan(entry, MILK);

        // The messages come one per OK in a fixed order: empty date, then past date, then empty
        // field. Each must be corrected before the next one shows, and no line is stored
        // meanwhile.
        ok(entry);
        assertEquals("Дата 1: " + entry.getString(R.string.alert_empty_field), shownMessage());
        // The six digits are in ddMMyy form, as the format on the later line shows, and name a day
        // already past.
        type(entry, R.id.editDate1, "010120");
        ok(entry);
        assertEquals("Дата 1: " + entry.getString(R.string.alert_past_date), shownMessage());
        // A date 365 days ahead stays in the future. The stored date1 is compared by day only in
        // Locale.ROOT, so the time of day does not matter.
        Date nextYear = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        type(entry, R.id.editDate1, new SimpleDateFormat("ddMMyy", Locale.getDefault()).format(nextYear));
        ok(entry);
        assertEquals("Поле 1: " + entry.getString(R.string.alert_empty_field), shownMessage());
        assertTrue(lines(id).isEmpty());

        type(entry, R.id.editField1, "A-1");
        ok(entry);
        DocumentDetailEntity line = lines(id).get(0);
        // Field 1 is stored at index 1 of field, not index 0.
        assertEquals("A-1", line.field[1]);
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(nextYear),
                new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(line.date1));
    }

    @Test
    public void priceBoundsComeFromTheOrder() {
        VopPreferences preferences = new VopPreferences();
        preferences.isOrder = true;
        preferences.groupItems = true;
        preferences.requestPrice = true;
        long id = startWithDocument(preferences, "Z1");
        goods(MILK, "Молоко", 2.5, false, 0, null);
        // The order row for Z1 gives a price of 2.6 with bounds of 2 and 3. With requestPrice set,
        // the price field is prefilled from the order.
        orderLine("Z1", MILK, 5, 2.6, 2, 3);
        DocumentItemActivity entry = openLineEntry(id, add(false));
        scan(entry, MILK);
        assertEquals("2.6", ((EditText) entry.findViewById(R.id.price)).getText().toString().replace(',', '.'));

        // 3.5 is above the maximum of 3 and 1.5 is below the minimum of 2. Only 2.8, which is
        // inside the bounds, is stored.
        type(entry, R.id.price, "3.5");
        ok(entry);
        assertEquals(entry.getString(R.string.alert_high_price), shownMessage());
        type(entry, R.id.price, "1.5");
        ok(entry);
        assertEquals(entry.getString(R.string.alert_low_price), shownMessage());
        type(entry, R.id.price, "2.8");
        ok(entry);
        assertEquals(2.8, lines(id).get(0).price, 0.0001);
    }

    @Test
    public void analyticsPickedForTheOrdersUnscannedLineAreKept() {
        VopPreferences preferences = new VopPreferences();
        preferences.noGroupItemOrder = true; // an order without grouping: the scan fills the order's line
        long id = startWithDocument(preferences, "Z1");
        VanEntity van = new VanEntity();
        van.idVan = "СК";
        van.name = "Склад";
        new VanDao().insert(van);
        AnaEntity ana = new AnaEntity();
        ana.idAna = "СК1";
        ana.name = "Склад 1";
        new AnaDao().insert(ana);
        // The operation's first detail analytic is pointed at van СК through SQL, so the entry
        // offers a choice for it through labelDetailVan1.
        DB.getInstance().getDatabase().execSQL("update vop set detail_van1 = ?", new Object[]{"СК"});
        goods(MILK, "Молоко", 2.5, false, 0, null);
        orderLine("Z1", MILK, 5, 2.5, 0, 0);
        DocumentDetailEntity order = new DocumentDetailEntity();
        order.idDocument = id;
        order.barcode = MILK;
        // An order line with no quantity is inserted beforehand. The scan fills this line instead
        // of adding another, so exactly one line remains.
        new DocumentDetailDao().insert(order);
        DocumentItemActivity entry = openLineEntry(id, add(false));

        scan(entry, MILK);
        entry.findViewById(R.id.labelDetailVan1).performClick();
        // The first item in the choice dialog is picked, and its id СК1 must be stored in idAna1.
        // This is the only AnaEntity this test inserts.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        ok(entry);
        assertEquals(1, lines(id).size());
        assertEquals("СК1", lines(id).get(0).idAna1);
    }

    @Test
    public void orderQuantityIsControlledAndGoodsOutsideTheOrderBanned() {
        VopPreferences preferences = new VopPreferences();
        preferences.isOrder = true;
        preferences.groupItems = true;
        preferences.controlOrderQuantity = true;
        preferences.banItemOutsideOrder = true;
        long id = startWithDocument(preferences, "Z1");
        goods(MILK, "Молоко", 2.5, false, 0, null);
        goods(BREAD, "Хлеб", 1.2, false, 0, null);
        // The order holds 2 of MILK and no BREAD.
        orderLine("Z1", MILK, 2, 2.5, 0, 0);
        DocumentItemActivity entry = openLineEntry(id, add(false));

        // BREAD is refused at scan time, before any OK.
        scan(entry, BREAD);
        assertEquals(entry.getString(R.string.alert_goods_not_in_order), shownMessage());
        scan(entry, MILK);
        // 3 exceeds the ordered 2 and is refused. Exactly 2 passes, and the line also records the
        // ordered 2 in quantityOrder.
        type(entry, R.id.quantity, "3");
        ok(entry);
        assertEquals(entry.getString(R.string.alert_over_quantity), shownMessage());
        type(entry, R.id.quantity, "2");
        ok(entry);
        assertNull(shownMessage());
        assertEquals(2, lines(id).get(0).quantity, 0.0001);
        assertEquals(2, lines(id).get(0).quantityOrder, 0.0001);
    }

    @Test
    public void zeroAndFractionalQuantities() {
        VopPreferences preferences = new VopPreferences();
        preferences.banFractQuantityForPieceItem = true;
        long id = startWithDocument(preferences, null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        DocumentItemActivity entry = openLineEntry(id, add(false));
        scan(entry, MILK);

        // Zero is refused as an empty quantity. 1.5 is refused because MILK is registered with
        // weight false and banFractQuantityForPieceItem is set.
        type(entry, R.id.quantity, "0");
        ok(entry);
        assertEquals(entry.getString(R.string.alert_empty_quantity), shownMessage());
        type(entry, R.id.quantity, "1.5");
        ok(entry);
        assertEquals(entry.getString(R.string.alert_fraction_quantity), shownMessage());
        assertTrue(lines(id).isEmpty());
    }

    @Test
    public void batchesSplitTheQuantityOfTheLine() {
        VopPreferences preferences = new VopPreferences();
        preferences.withBatches = true;
        preferences.groupItems = true;
        long id = startWithDocument(preferences, null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        // One batch is stored for MILK. With withBatches set, scanning MILK must start
        // FillBatchActivity with the barcode as an extra.
        BatchEntity batch = new BatchEntity();
        batch.idBatch = "B1";
        batch.number = "П-1";
        batch.date = new Date();
        batch.barcode = MILK;
        batch.price = 2.4;
        batch.extra = "";
        new BatchDao().insert(batch);
        DocumentItemActivity entry = openLineEntry(id, add(false));

        scan(entry, MILK);
        Intent fillBatch = shadowOf(entry).getNextStartedActivity();
        assertEquals(FillBatchActivity.class.getName(), fillBatch.getComponent().getClassName());
        assertEquals(MILK, fillBatch.getStringExtra("barcode"));
        // visible() attaches the window so that the batch list's adapter can be used. The quantity
        // is typed into a row view built by getView for position 0.
        FillBatchActivity batches = Robolectric.buildActivity(FillBatchActivity.class, fillBatch).setup().visible().get();
        ListView list = batches.findViewById(R.id.listView);
        ((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.quantity)).setText("3");
        shadowOf(batches).clickMenuItem(R.id.action_ok);
        idle();
        // The batch screen's result code and intent are handed back to the entry, as happens when
        // returning from a started activity.
        shadowOf(entry).receiveResult(fillBatch, shadowOf(batches).getResultCode(), shadowOf(batches).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(batches).getResultCode());

        ok(entry);
        DocumentDetailEntity line = lines(id).get(0);
        assertEquals(3, line.quantity, 0.0001);
        // Both the line's quantity and its batch total equal the 3 entered on the batch screen.
        assertEquals(3, line.getBathQuantity(), 0.0001);
    }
}
