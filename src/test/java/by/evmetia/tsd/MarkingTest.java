/*
 * Drives the marking screen end to end under Robolectric with the main looper paused. Each test
 * first builds a marked goods line in the database through markedLine. It then reaches the screen
 * by clicking through the main menu, the document list and the line list with openMarking and
 * next. Barcodes go in as scan broadcasts, and the test checks the stored lots, the counts on
 * screen and the line quantity written back on leaving. Dialogs are read as the latest one shown,
 * so each check must come right after the action that opened it.
 */
package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.stubs.MarkingServer;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.marking.MarkingActivityBy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The marking screen of a marked document line: scanning lots, boxes, trust accept and the online
 * lot check against the stand-in of the marking services.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MarkingTest {

    /**
     * Group separator character: it ends a variable-length GS1 field, so the marking screen keeps
     * only what comes before it.
     */
    private static final String GS = "\u001D";
    private static final String BARCODE = "4601234567890";
    /**
     * The same digits as BARCODE with a leading zero, making 14. The parser drops that zero, so
     * the stored GTIN equals BARCODE, as asserted in the first test.
     */
    private static final String GTIN = "04601234567890";

    private Application app;
    private MainActivity main;
    /**
     * Set by markedLine and read by openMarking, lots() and storedLot. A test that calls
     * markedLine twice replaces it, so the later helpers see only the newest line.
     */
    private DocumentDetailEntity detail;

    /** A GS1 DataMatrix code of the line's goods; the lot is stored up to the first GS. */
    private static String code(String serial) {
        // Example: code("0000001") is "01" + "04601234567890" + "21" + "0000001", then GS and a
        // trailing group. idLot gives the same string without the GS and what follows it.
        return "01" + GTIN + "21" + serial + GS + "93dGVz";
    }

    /**
     * Matches what the screen stores from code(serial): the code cut at the first GS. The two
     * helpers must keep the same prefix.
     */
    private static String idLot(String serial) {
        return "01" + GTIN + "21" + serial;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        App.deviceManufacturer = "INVENTORY";
        // Written with commit, not apply, so the value is on disk before readPreferences loads it
        // into the static Preferences.
        Preferences.getSharedPreferences().edit().putBoolean("pref_UPDATEAPP_BACKGROUND", false).commit();
        Preferences.readPreferences();
        // setup() runs create, start and resume, so the menu list that openMarking clicks already
        // exists.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A marked line (10 ordered) of a new marking document whose operation is set by vopSetup. */
    private void markedLine(Consumer<VopPreferences> vopSetup) {
        GoodsEntity goods = new GoodsEntity();
        goods.barcode = BARCODE;
        goods.GTIN = GTIN;
        goods.name = "Молоко 3,2%";
        goods.mainBarcode = "";
        goods.flags = 64L; // marked
        new GoodsDao().insert(goods);

        VopEntity vop = new VopEntity();
        // A random 8-character id, so a second markedLine call in the same test inserts a separate
        // operation and not a duplicate of the first.
        vop.idVop = UUID.randomUUID().toString().substring(0, 8);
        vop.name = "Приёмка";
        vop.preferences = new VopPreferences();
        vop.preferences.isMarking = true;
        // Runs after isMarking is set, so a test adds its own flags on top of it.
        vopSetup.accept(vop.preferences);
        new VopDao().insert(vop);

        DocumentEntity document = new DocumentEntity();
        document.vop = vop;
        document.number = "1";
        document.date = new Date();
        // insert returns the new row id. The line stores it, and openMarking looks for it among
        // the list rows.
        long idDocument = new DocumentDao().insert(document);

        detail = new DocumentDetailEntity();
        detail.idDocument = idDocument;
        detail.barcode = BARCODE;
        // The trust-accept test has 10 lots at 20 percent and expects a count of 2.
        detail.quantityOrder = 10;
        detail.date = new Date();
        // The line's row id is kept in detail.id; lots() and storedLot key on it.
        detail.id = new DocumentDetailDao().insert(detail);
    }

    /** Main menu → documents → the line's document → its marked line. */
    private MarkingActivityBy openMarking() {
        ListView menu = main.findViewById(R.id.listViewMenu);
        // Finds the documents entry by its caption and clicks the item view inside it, as a tap on
        // the menu would.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((ButtonMenuItem) menu.getAdapter().getItem(i)).caption().equals(main.getString(R.string.menu_documents_title)))
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.item).performClick();
        }
        DocumentListActivity list = next(main, DocumentListActivity.class);
        ListView documents = list.getListView();
        int position = 0;
        // Walks the list to the row whose item id is this line's document. The document must be
        // listed, or the loop runs past the adapter's end.
        while (documents.getAdapter().getItemId(position) != detail.idDocument)
            position++;
        documents.performItemClick(documents.getAdapter().getView(position, null, documents), position, detail.idDocument);
        DocumentItemsActivity lines = next(list, DocumentItemsActivity.class);
        ListView rows = lines.getListView();
        // Row 0 is the marked line, because every document built here has exactly one line.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        return next(lines, MarkingActivityBy.class);
    }

    /**
     * Takes the intent the previous activity started, checks that it targets the expected class,
     * and builds that activity from the same intent so its extras carry over.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void scan(String barcode) {
        // Sends the same broadcast the scanner sends, then drains the paused looper so the
        // receiver has run before the test asserts.
        app.sendBroadcast(new Intent("inventory.barcode.SCAN").putExtra("barcode", barcode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds, draining the looper each round.
     * The final assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<ScannedLotEntity> lots() {
        return new ScannedLotDao().getEntitiesByIdDetail(detail.id);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so an older dialog is never read by mistake.
        // The cast assumes the dialog is an AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void clickOk(AlertDialog dialog) {
        // Clicks the positive button and drains the looper so its handler has finished before the
        // next check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedTypedAndPastedLotsAreAcceptedIntoTheLineQuantity() {
        // Covers the three ways a code can arrive: a scan broadcast, the typed-input dialog given
        // the already cut idLot, and a clipboard paste of the full code. Each adds its own lot.
        markedLine(p -> p.allowNewLot = true);
        MarkingActivityBy activity = openMarking();

        scan(code("0000001"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_input_barcode));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = latestDialog();
        ((TextView) input.findViewById(R.id.inputText)).setText(idLot("0000002"));
        clickOk(input);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("lot", code("0000003")));
        shadowOf(activity).clickMenuItem(R.id.action_text_from_clipboard);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, lots().size());
        assertEquals(idLot("0000001"), lots().get(0).idLot);
        assertEquals("4601234567890", lots().get(0).GTIN);
        assertEquals("3", ((TextView) activity.findViewById(R.id.acceptedCount)).getText().toString());
        assertEquals(3, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

        // Leaving finishes the screen and writes the accepted count into the line, so quantity
        // becomes 3.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(3.0, new DocumentDetailDao().getEntityById(detail.id).quantity, 0);
    }

    @Test
    public void lotsOfOtherGoodsUnknownCodesAndNewLotsWhenBannedAreRefused() {
        markedLine(p -> p.allowNewLot = true);
        MarkingActivityBy activity = openMarking();

        // A valid code whose GTIN 04607000000014 belongs to no goods of the line, so it is refused
        // with the bad-goods alert and not stored.
        scan("01" + "04607000000014" + "21" + "0000001" + GS + "93dGVz");
        assertEquals(activity.getString(R.string.alert_lot_bad_sku), messageOf(latestDialog()));
        scan("not a marking code");
        assertEquals(activity.getString(R.string.alert_need_to_scan_lots), messageOf(latestDialog()));
        // The DAO gives null, not an empty list, when the line has no lots.
        assertNull(lots());

        // A second line with new lots banned. detail now points at it, so lots() checks only that
        // line.
        markedLine(p -> p.allowNewLot = false);
        activity = openMarking();
        scan(code("0000001"));
        assertEquals(activity.getString(R.string.alert_adding_new_lot_is_not_allowed), messageOf(latestDialog()));
        assertNull(lots());
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aCreatedBoxTakesTheNextScannedLot() {
        markedLine(p -> {
            p.allowNewLot = true;
            p.allowCreateBox = true;
        });
        MarkingActivityBy activity = openMarking();

        View createBox = activity.findViewById(R.id.buttonCreateBox);
        assertEquals(View.VISIBLE, createBox.getVisibility());
        // With a box started, the next scan becomes the box's own id, and the scan after that
        // becomes a lot inside it with idParent set to the box.
        createBox.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scan("BOX0001");
        assertEquals("BOX0001", ((TextView) activity.findViewById(R.id.idLot)).getText().toString());
        scan(code("0000001"));

        List<ScannedLotEntity> lots = lots();
        assertEquals(2, lots.size());
        assertEquals("BOX0001", lots.get(0).idLot);
        assertTrue(lots.get(0).aggregation);
        assertEquals(idLot("0000001"), lots.get(1).idLot);
        assertEquals("BOX0001", lots.get(1).idParent);
        assertTrue(lots.get(1).accepted);

        // Back from inside a box returns to the line's top level instead of finishing. There the
        // only row is the box, because its lot sits under it.
        activity.onBackPressed(); // out of the box, to the line's list: the box row
        assertFalse(activity.isFinishing());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("BOX0001", ((ScannedLotEntity) list.getAdapter().getItem(0)).idLot);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idLot).getVisibility());
        assertEquals(idLot("0000001"), ((ScannedLotEntity) list.getAdapter().getItem(0)).idLot);
        // The first back leaves the box and the second finishes the screen. Quantity is 1.0
        // because only the lot is counted, not the box.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(1.0, new DocumentDetailDao().getEntityById(detail.id).quantity, 0);
    }

    @Test
    public void aScannedBoxIsAcceptedWholeWhereAllowedElseOpened() {
        // Runs both settings. Each round builds a new line, so the lots stored in the first round
        // do not touch the second round's checks.
        for (boolean acceptBox : new boolean[]{false, true}) {
            markedLine(p -> p.allowAcceptBox = acceptBox);
            // A GS1 aggregate: AI 02 carries the GTIN and AI 37 a count of 2, matching the two
            // child lots stored under it.
            String box = "0204601234567890" + "3702"; // GS1 aggregate: GTIN and count
            storedLot(box, null, true, false);
            storedLot(idLot("0000001"), box, false, false);
            storedLot(idLot("0000002"), box, false, false);
            MarkingActivityBy activity = openMarking();

            scan(box);
            assertEquals(acceptBox, lots().stream().filter(e -> !e.aggregation).allMatch(e -> e.accepted));
            // When whole boxes are accepted, every child is accepted and no box stays open, so the
            // lot id field is hidden. Otherwise the box opens and the field shows its id.
            assertEquals(acceptBox ? View.GONE : View.VISIBLE, activity.findViewById(R.id.idLot).getVisibility());
        }
    }

    @Test
    public void theRowMenuCancelsALotAndDeletesABoxWithItsLots() {
        markedLine(p -> p.allowDeleteLot = true);
        storedLot("BOX0001", null, true, false);
        storedLot(idLot("0000001"), "BOX0001", false, true);
        storedLot(idLot("0000002"), null, false, true);
        MarkingActivityBy activity = openMarking();
        // Counts the two accepted lots, the one inside the box and the loose one; the box itself
        // is not counted.
        assertEquals("2", ((TextView) activity.findViewById(R.id.acceptedCount)).getText().toString());

        // The top level shows the box at row 0 and the loose lot at row 1. Cancelling keeps the
        // lot but clears accepted, and the count drops to 1.
        rowMenu(activity, 1, R.id.action_cancel_lot);
        clickOk(latestDialog());
        assertFalse(new ScannedLotDao().getEntityBy(detail.idDocument, idLot("0000002"), null, null).accepted);
        assertEquals("1", ((TextView) activity.findViewById(R.id.acceptedCount)).getText().toString());

        // Deleting the box at row 0 removes its child lot with it, so only the loose lot is left.
        rowMenu(activity, 0, R.id.action_delete);
        clickOk(latestDialog());
        assertEquals(1, lots().size());
        assertEquals(idLot("0000002"), lots().get(0).idLot);
    }

    private void storedLot(String idLot, String idParent, boolean box, boolean accepted) {
        ScannedLotEntity e = new ScannedLotEntity();
        e.idLot = idLot;
        e.idParent = idParent;
        e.aggregation = box;
        e.accepted = accepted;
        e.idDocument = detail.idDocument;
        e.idDetail = detail.id;
        e.barcode = BARCODE;
        new ScannedLotDao().insert(e);
    }

    /** Picks an item of the three-dots menu of a row of the lots list. */
    private static void rowMenu(MarkingActivityBy activity, int position, int itemId) {
        ListView list = activity.findViewById(R.id.listView);
        list.getAdapter().getView(position, null, list).findViewById(R.id.dotsMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trustAcceptAcceptsAllLotsOfTheLine() {
        markedLine(p -> {
            p.allowTrustAccept = true;
            p.trustAcceptPercent = 20;
        });
        // The line's lots as copied from the order, none accepted yet.
        for (int i = 0; i < 10; i++)
            storedLot(idLot("000000" + i), null, false, false);
        MarkingActivityBy activity = openMarking();
        View trustAccept = activity.findViewById(R.id.buttonTrustAccept);
        // 20 percent of 10 gives 2: the number of lots to scan before trust accept is offered.
        assertEquals("2", ((TextView) activity.findViewById(R.id.trustAcceptCount)).getText().toString());

        scan(code("0000000"));
        // After one of the two required scans the button stays hidden. It appears only after the
        // second.
        assertEquals(View.GONE, trustAccept.getVisibility());
        scan(code("0000001"));
        assertEquals(View.VISIBLE, trustAccept.getVisibility());

        trustAccept.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation marks every lot of the line accepted, including the eight never
        // scanned, so the count reads 10.
        clickOk(latestDialog());
        assertTrue(lots().stream().allMatch(e -> e.accepted));
        assertEquals("10", ((TextView) activity.findViewById(R.id.acceptedCount)).getText().toString());
    }

    /** The ez service: a valid code is added with its status, an invalid one is not. */
    @Test
    public void onlineCheckByTheEzService() throws Exception {
        onlineCheck(true);
    }

    /** The a1 service: the same, through its own client. */
    @Test
    public void onlineCheckByTheA1Service() throws Exception {
        onlineCheck(false);
    }

    private void onlineCheck(boolean ez) throws Exception {
        // The server knows two codes, with statuses 50 and 80, and checks the same login and
        // password that are stored in the preferences below.
        MarkingServer server = new MarkingServer("user", "secret",
                Map.of(idLot("0000001"), 50, idLot("0000002"), 80));
        try {
            // Both services' settings are written, but only one is enabled, chosen by ez, so the
            // same scans go through one client or the other.
            Preferences.getSharedPreferences().edit()
                    .putBoolean(app.getString(R.string.pref_marking_ez_enable), ez)
                    .putString(app.getString(R.string.pref_marking_ez_url), server.ezUrl())
                    .putString(app.getString(R.string.pref_marking_ez_login), "user")
                    .putString(app.getString(R.string.pref_marking_ez_pass), "secret")
                    .putBoolean(app.getString(R.string.pref_marking_online_enable), !ez)
                    .putString(app.getString(R.string.pref_marking_online_url), server.a1Url())
                    .putString(app.getString(R.string.pref_marking_online_login), "user")
                    .putString(app.getString(R.string.pref_marking_online_pass), "secret")
                    .putString(app.getString(R.string.pref_marking_online_uid), "tsd-1")
                    .commit();
            Preferences.readPreferences();
            markedLine(p -> {
                p.allowNewLot = true;
                p.onlineLotValidate = true;
            });
            MarkingActivityBy activity = openMarking();

            scan(code("0000001"));
            // The check's result comes in a dialog with a web view, so the test polls until it
            // shows before pressing OK.
            waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.webView) != null);
            clickOk(latestDialog());
            assertEquals(1, lots().size());
            // The lot is stored with the status the server gave.
            assertEquals(Integer.valueOf(50), lots().get(0).lotStatus);
            ListView list = activity.findViewById(R.id.listView);
            assertEquals(1, list.getAdapter().getCount());

            scan(code("0000002"));
            waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.webView) != null);
            clickOk(latestDialog());
            // The code with status 80 is shown but not added, so the line still has one lot.
            assertEquals(1, lots().size());
        } finally {
            // Stops the server even when an assertion failed, so its port and thread do not
            // outlive the test.
            server.stop();
        }
    }
}
