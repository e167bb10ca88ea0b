/*
 * Drives the line entry screen of an open document through Robolectric the way a user reaches it,
 * then checks the rows that the DAOs read back. Each test seeds an operation and a document with
 * startWithDocument, adds goods, and opens the entry with openLineEntry. openLineEntry walks the
 * main screen, the documents list and the lines list through next(), which requires each screen to
 * have started exactly the expected activity. Scans arrive as broadcasts and OK as a menu click,
 * with idle() run after each so that dialogs and saves happen before the assertions. shownMessage
 * reads and dismisses the current dialog, so each message is checked once.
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
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.ui.comment.ActivityImageCapture;
import by.evmetia.tsd.ui.documents.DocumentItemActivity;
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The line entry of an open document: scan, quantity, grouping, edit, replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LineEntryTest {

    /**
     * Shared with LineRulesTest through static imports. Each test registers these codes as goods
     * with goods() before scanning, because the entry refuses codes that have no goods row, as
     * goodsNotInTheReferenceAreRefused shows.
     */
    static final String MILK = "4810000000017";
    static final String BREAD = "4810000000024";

    @Before
    public void setUp() {
        // App.deviceManufacturer is a static field, so it is set again before every test. scan()
        // depends on the app reacting to the inventory.barcode.SCAN broadcast under this value.
        App.deviceManufacturer = "INVENTORY";
    }

    /**
     * Starts the app at the main screen (which opens the database) and makes a document of an
     * operation with these settings; returns its id.
     */
    static long startWithDocument(VopPreferences preferences, String numberOrders) {
        // The main screen is set up so that it opens the database before the DAOs below are used.
        // It is then paused and stopped because openLines builds a fresh one later.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        VopEntity vop = new VopEntity();
        vop.idVop = "1";
        vop.name = "Приёмка";
        vop.preferences = preferences;
        // The operation is stored first and the document then references it, so the document's
        // rules come from the preferences argument.
        new VopDao().insert(vop);
        DocumentEntity document = new DocumentEntity();
        document.vop = vop;
        document.number = "7";
        document.date = new Date();
        // A null numberOrders attaches no order. LineRulesTest passes an order number that matches
        // rows written into zayavki.
        document.numberOrders = numberOrders;
        // The returned id is the value that openLines matches against the documents list's adapter
        // item ids.
        return new DocumentDao().insert(document);
    }

    /**
     * The line entry as a user opens it: the main screen's "Документы" entry, the document in the
     * documents list, then in its lines list the action: R.id.fab (new line), R.id.action_add_new_goods
     * (the options menu's adding with forceAppend) or an item of the first line's "three dots" menu
     * (R.id.action_edit, R.id.action_item_replace). Each screen left is paused, as on the device.
     */
    static DocumentItemActivity openLineEntry(long idDocument, int action) {
        ActivityController<DocumentItemsActivity> lines = openLines(idDocument);
        if (action == R.id.fab) {
            lines.get().findViewById(R.id.fab).performClick();
        } else if (action == R.id.action_add_new_goods) {
            shadowOf(lines.get()).clickMenuItem(action);
        } else {
            // The list rows may not exist until the main looper runs. Idling first lets
            // getChildAt(0) find the first row's dots menu.
            idle();
            lines.get().getListView().getChildAt(0).findViewById(R.id.dotsMenu).performClick();
            // The dots menu opens as a popup window whose content is a ListView of MenuItem, and
            // the item whose id equals action is clicked. If no item matches, nothing is clicked
            // and next() fails its assertNotNull.
            ListView popup = (ListView) shadowOf(App.instance).getLatestPopupWindow().getContentView();
            for (int i = 0; i < popup.getAdapter().getCount(); i++) {
                if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == action)
                    popup.performItemClick(null, i, i);
            }
        }
        return next(lines, DocumentItemActivity.class).get();
    }

    /** The lines list of the document, opened from the main screen's "Документы" entry. */
    static ActivityController<DocumentItemsActivity> openLines(long idDocument) {
        // A new main screen is built here because the one from startWithDocument was stopped.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView menu = main.get().findViewById(R.id.listViewMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The menu entry is matched by its caption rather than its position. The click goes to
            // the R.id.item view of a row built by getView.
            if (((ButtonMenuItem) menu.getAdapter().getItem(i)).caption().equals(main.get().getString(R.string.menu_documents_title)))
                menu.getAdapter().getView(i, null, menu).findViewById(R.id.item).performClick();
        }
        ActivityController<DocumentListActivity> list = next(main, DocumentListActivity.class);
        ListView documents = list.get().getListView();
        for (int i = 0; i < documents.getAdapter().getCount(); i++) {
            // Documents are matched by adapter item id, so idDocument must be the id returned by
            // DocumentDao.insert.
            if (documents.getAdapter().getItemId(i) == idDocument)
                documents.performItemClick(documents.getAdapter().getView(i, null, documents), i, idDocument);
        }
        return next(list, DocumentItemsActivity.class);
    }

    /** The next screen that this one started; this one is paused and stopped first. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        // Pausing and stopping first mirrors leaving the screen. The started intent is then passed
        // to buildActivity so that its extras reach the next screen.
        from.pause().stop();
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The lines list's action that opens the line entry for a new line. */
    static int add(boolean forceAppend) {
        // The tests expect the options-menu path with forceAppend to add a new line even when
        // grouping would otherwise join the scan to an existing one.
        return forceAppend ? R.id.action_add_new_goods : R.id.fab;
    }

    static void goods(String barcode, String name, double price, boolean weight, long flags, String idCategory) {
        GoodsEntity goods = new GoodsEntity();
        goods.barcode = barcode;
        goods.name = name;
        goods.price = price;
        goods.weight = weight;
        goods.flags = flags;
        goods.idCategory = idCategory;
        // mainBarcode is set to an empty string rather than left unset. Of the arguments, flags
        // and idCategory are varied only by the replacement test.
        goods.mainBarcode = "";
        new GoodsDao().writeGoods(goods);
    }

    static void idle() {
        // Runs everything queued on the main looper. Without this, work posted by broadcasts,
        // clicks or dialogs would not have happened by the time the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A scan as the generic scanner helper receives it. */
    static void scan(Activity activity, String code) {
        // The code travels in the barcode extra. idle() then lets the screen handle the scan
        // before the caller reads any views.
        activity.sendBroadcast(new Intent("inventory.barcode.SCAN").putExtra("barcode", code));
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void ok(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        idle();
    }

    /** The message of the dialog on the screen; null when none is showing. */
    static String shownMessage() {
        idle();
        // Only the most recent dialog is examined. It is dismissed after reading, so a second call
        // returns null unless a new dialog has appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    static List<DocumentDetailEntity> lines(long idDocument) {
        // A null from the DAO becomes an empty list, so that callers' size() and isEmpty() checks
        // do not hit null.
        List<DocumentDetailEntity> lines = new DocumentDetailDao().getEntitiesByIdDocument(idDocument);
        return lines != null ? lines : new ArrayList<>();
    }

    @Test
    public void scanAndQuantityAddALine() {
        long id = startWithDocument(new VopPreferences(), null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        DocumentItemActivity entry = openLineEntry(id, add(false));

        scan(entry, MILK);
        assertEquals("Молоко", ((TextView) entry.findViewById(R.id.name)).getText().toString());
        // A scan fills the goods name and a default quantity of 1. The price stored on OK is the
        // goods price 2.5, which is never typed.
        assertEquals("1", ((EditText) entry.findViewById(R.id.quantity)).getText().toString());
        type(entry, R.id.quantity, "3");
        ok(entry);

        // The absence of a dialog after OK means that the line passed the operation's rules.
        assertNull(shownMessage());
        List<DocumentDetailEntity> lines = lines(id);
        assertEquals(1, lines.size());
        assertEquals(MILK, lines.get(0).barcode);
        assertEquals(3, lines.get(0).quantity, 0.0001);
        assertEquals(2.5, lines.get(0).price, 0.0001);
    }

    @Test
    public void secondScanJoinsTheLineAndForceAppendMakesANewOne() {
        VopPreferences preferences = new VopPreferences();
        // With groupItems set, a second scan of the same goods on the same screen adds to the
        // existing line. The first OK stores 1 and the typed 2 is added to it, giving 3.
        preferences.groupItems = true;
        long id = startWithDocument(preferences, null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        DocumentItemActivity entry = openLineEntry(id, add(false));

        scan(entry, MILK);
        ok(entry);
        scan(entry, MILK);
        type(entry, R.id.quantity, "2");
        ok(entry);
        assertEquals(1, lines(id).size());
        assertEquals(3, lines(id).get(0).quantity, 0.0001);

        entry.finish();
        // This is a new navigation with forceAppend, which adds a second MILK line despite
        // grouping.
        DocumentItemActivity append = openLineEntry(id, add(true));
        scan(append, MILK);
        ok(append);
        assertEquals(2, lines(id).size());
    }

    @Test
    public void editChangesTheQuantityAndReturnsTheLine() {
        long id = startWithDocument(new VopPreferences(), null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        // The line is inserted directly through the DAO, so that the edit action opens an existing
        // line.
        DocumentDetailEntity line = new DocumentDetailEntity();
        line.idDocument = id;
        line.barcode = MILK;
        line.quantity = 2;
        long idLine = new DocumentDetailDao().insert(line);

        DocumentItemActivity entry = openLineEntry(id, R.id.action_edit);
        assertEquals("2", ((EditText) entry.findViewById(R.id.quantity)).getText().toString());
        type(entry, R.id.quantity, "5");
        ok(entry);

        // On OK the edit screen returns RESULT_OK with the edited line's id in the id extra, and
        // no second line is created.
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals(idLine, shadowOf(entry).getResultIntent().getLongExtra("id", -1));
        assertEquals(1, lines(id).size());
        assertEquals(5, lines(id).get(0).quantity, 0.0001);
    }

    @Test
    public void replacementIsANewLineLinkedToTheReplacedOne() {
        VopPreferences preferences = new VopPreferences();
        preferences.useReplaceInternetOrder = true;
        long id = startWithDocument(preferences, null);
        // Both goods carry this flag value and the same idCategory C1. The test relies on these
        // for BREAD to be accepted as a replacement for MILK.
        long internetStore = 1 << 5;
        goods(MILK, "Молоко 3%", 2.5, false, internetStore, "C1");
        goods(BREAD, "Молоко 2,5%", 2.4, false, internetStore, "C1");
        DocumentDetailEntity line = new DocumentDetailEntity();
        line.idDocument = id;
        line.barcode = MILK;
        line.quantity = 2;
        line.price = 2.5;
        long idLine = new DocumentDetailDao().insert(line);

        DocumentItemActivity entry = openLineEntry(id, R.id.action_item_replace);
        scan(entry, BREAD);
        // The replacement takes the replaced line's quantity of 2 before anything is typed.
        assertEquals("2", ((EditText) entry.findViewById(R.id.quantity)).getText().toString());
        ok(entry);

        // The new line's id comes back in the result intent. The new line stores the replaced
        // barcode in replace, and the old line stores the new barcode in replaceBy. The open
        // document's findFirstReplace(MILK) must return the new line.
        long idNew = shadowOf(entry).getResultIntent().getLongExtra("id", -1);
        DocumentDetailEntity replacement = new DocumentDetailDao().getEntityById(idNew);
        assertEquals(BREAD, replacement.barcode);
        assertEquals(MILK, replacement.replace);
        assertEquals(BREAD, new DocumentDetailDao().getEntityById(idLine).replaceBy);
        assertEquals(replacement.id, Preferences.documentEntity.findFirstReplace(MILK).id);
    }

    @Test
    public void weightBarcodeGivesTheQuantity() {
        long id = startWithDocument(new VopPreferences(), null);
        // The template is written to preferences and then loaded with readPreferences, so that the
        // scan below uses it.
        Preferences.setString(App.instance.getString(R.string.pref_GENERAL_VESTEMPLATE), "21TTTTTWWWWW+");
        Preferences.readPreferences();
        goods("2112345", "Сыр весовой", 20, true, 0, null);
        DocumentItemActivity entry = openLineEntry(id, add(false));

        // The test expects this 13-digit scan to resolve to goods 2112345, with the quantity 1.25
        // taken from its remaining digits. The comma replace covers a locale that uses a decimal
        // comma.
        scan(entry, "2112345012508");
        assertEquals("1.25", ((EditText) entry.findViewById(R.id.quantity)).getText().toString().replace(',', '.'));
        ok(entry);

        assertEquals("2112345", lines(id).get(0).barcode);
        assertEquals(1.25, lines(id).get(0).quantity, 0.0001);
    }

    @Test
    public void goodsNotInTheReferenceAreRefused() {
        long id = startWithDocument(new VopPreferences(), null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        DocumentItemActivity entry = openLineEntry(id, add(false));

        // A code with no goods row shows goods_not_found and writes nothing.
        scan(entry, "4600000000000");
        assertEquals(entry.getString(R.string.goods_not_found), shownMessage());
        assertTrue(lines(id).isEmpty());
    }

    @Test
    public void commentAndPhotoAreKeptWithTheLine() {
        long id = startWithDocument(new VopPreferences(), null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        DocumentItemActivity entry = openLineEntry(id, add(false));
        scan(entry, MILK);

        // The comment is accepted with the dialog's positive button. The capture action must then
        // start ActivityImageCapture.
        shadowOf(entry).clickMenuItem(R.id.action_comment);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputText)).setText("Помята упаковка");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(entry).clickMenuItem(R.id.action_capture_image);
        Intent capture = shadowOf(entry).getNextStartedActivity();
        assertEquals(ActivityImageCapture.class.getName(), capture.getComponent().getClassName());
        byte[] photo = {1, 2, 3};
        // The capture result is delivered directly, with the image extra holding Base64 text. On
        // OK, the entry is expected to write the image as a file and keep that file's name in
        // line.image.
        shadowOf(entry).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("image", Base64.encodeToString(photo, Base64.DEFAULT)));
        ok(entry);

        DocumentDetailEntity line = lines(id).get(0);
        assertEquals("Помята упаковка", line.comment);
        // line.image holds only a file name, so it is appended to the images directory to locate
        // the file.
        assertTrue(new File(Dirs.getInstance().images + line.image).exists());
    }

    @Test
    public void photoScreenOpenedWithAPhotoGivesItBackOnOk() {
        // ActivityImageCapture opened with an image extra must return the same Base64 string
        // unchanged on OK.
        String photo = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT);
        ActivityImageCapture capture = Robolectric.buildActivity(ActivityImageCapture.class,
                new Intent(App.instance, ActivityImageCapture.class).putExtra("image", photo)).setup().get();
        shadowOf(capture).clickMenuItem(R.id.action_ok);
        assertEquals(photo, shadowOf(capture).getResultIntent().getStringExtra("image"));
    }

    @Test
    public void thePhotoCommentShowsAndIsDeletedFromTheLinesList() throws Exception {
        long id = startWithDocument(new VopPreferences(), null);
        goods(MILK, "Молоко", 2.5, false, 0, null);
        // A real 8 by 8 PNG is written so that the comment dialog has an image it can decode.
        File photo = new File(Dirs.getInstance().images, "comment.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DocumentDetailEntity line = new DocumentDetailEntity();
        line.idDocument = id;
        line.barcode = MILK;
        line.quantity = 1;
        // Only the file name is stored in the line, matching what the entry stores.
        line.image = photo.getName();
        new DocumentDetailDao().insert(line);
        ActivityController<DocumentItemsActivity> lines = openLines(id);
        idle();

        // The comment icon of the first row opens a dialog that shows the line's photo.
        lines.get().getListView().getChildAt(0).findViewById(R.id.imageViewComment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView photoView = dialog.findViewById(R.id.photoView);
        // Picasso decodes on its own threads and hands the photo over in batches 200 ms apart.
        for (int i = 0; i < 100 && photoView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The loop gives up after 100 rounds, which is about 5 seconds of real sleep and 20
        // seconds of looper time, and this assertion then fails.
        assertNotNull(photoView.getDrawable());
        // The photo dialog's negative button brings up a confirmation dialog. Its positive button
        // removes the photo and leaves the line's image as an empty string.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", lines(id).get(0).image);
    }
}
