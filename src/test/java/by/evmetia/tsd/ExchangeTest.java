/*
 * Drives the app's exchange screen end to end under Robolectric, using a local folder as the
 * exchange point. Import tests build base.zip in one of four formats, chosen by the type setting:
 * "0" SQLite, "1" CSV, "2" XML, "3" JSON. They start the import from the exchange menu and check
 * the imported reference data. Export tests insert a closed document, start the unload, check the
 * written file and check that the document is marked processed. The static helpers are shared with
 * the FTP and SMB tests: setPreferences stores and reloads the settings, openExchange reaches the
 * exchange screen through the main menu, clickMenu taps an entry and runs pending main-thread
 * work, and waitForTask polls until the task's dialog shows OK. runImport and runExport chain
 * these in that order. With the looper paused, main-thread work runs only when a helper idles it.
 */
package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import by.brivenor.extentions.DateExtentions;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.DocumentDetailDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.OrderDetailDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.obmen.ObmenActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Data exchange by files through a local folder: import of base.zip and export of closed
 * documents in each of the four formats, from the main screen's data-exchange entry.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExchangeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception {
        // A fresh exchange folder for each test, under the rule's temporary root.
        dir = tmp.newFolder("obmen");
    }

    @Test
    public void importSQLite() throws Exception {
        File db = new File(tmp.getRoot(), "tsd.db");
        // Builds a source database whose tables and columns are the ones the SQLite import reads.
        // It is then zipped as tsd.db.
        android.database.sqlite.SQLiteDatabase base = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null);
        base.execSQL("create table goods (barcode text, naim text, price real)");
        base.execSQL("insert into goods values ('4810001', 'Молоко', 2.5)");
        base.execSQL("create table vop (vop text, rvop text, naim text)");
        base.execSQL("insert into vop values ('1', 'R1', 'Приход')");
        base.execSQL("create table van (van text, naim text)");
        base.execSQL("insert into van values ('ПС', 'Поставщики')");
        base.execSQL("create table zayavki (dv text, num text, post text, barcode text, quant real, price real)");
        base.execSQL("insert into zayavki values ('2024-05-01', '15', 'ПС1', '4810001', 3, 2.5)");
        base.execSQL("insert into zayavki values ('2024-05-01', '15', 'ПС1', '4810002', 1, 4)");
        base.execSQL("create table batch (idbatch text, number text, date text, barcode text, price real)");
        base.execSQL("insert into batch values ('B1', 'П-1', '2024-05-01', '4810001', 2)");
        base.close();
        zipBase(dir, Map.of("tsd.db", Files.readAllBytes(db.toPath())));

        // Type "0" is SQLite.
        runImport("0", dir.getPath());

        assertReferenceImported();
        // batches come with an online import only
        assertNull(new BatchDao().getListByBarcode("4810001", null));
    }

    @Test
    public void importCsv() throws Exception {
        zipBase(dir, Map.of("tsd.csv", String.join("\n",
                "G;4810001;Молоко;2.5",
                "O;1;R1;Приход;;;;0",
                "N;ПС;Поставщики",
                "Z;2024-05-01;15;ПС1;4810001;3;2.5",
                "Z;2024-05-01;15;ПС1;4810002;1;4").getBytes(StandardCharsets.UTF_8)));

        runImport("1", dir.getPath());

        assertReferenceImported();
    }

    @Test
    public void importXml() throws Exception {
        // The second zakaz gives barcode and quant as child elements instead of attributes. Both
        // forms must import, because the order is expected to have two lines.
        zipBase(dir, Map.of("tsd.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><base>"
                + "<catalog id=\"goods\"><goods barcode=\"4810001\" naim=\"Молоко\" price=\"2.5\"/></catalog>"
                + "<catalog id=\"vop\"><vop vop=\"1\" rvop=\"R1\" naim=\"Приход\"/></catalog>"
                + "<catalog id=\"van\"><van van=\"ПС\" naim=\"Поставщики\"/></catalog>"
                + "<catalog id=\"zakaz\"><zakaz dv=\"2024-05-01\" num=\"15\" post=\"ПС1\" barcode=\"4810001\" quant=\"3\"/>"
                + "<zakaz dv=\"2024-05-01\" num=\"15\" post=\"ПС1\"><barcode>4810002</barcode><quant>1</quant></zakaz></catalog>"
                + "</base>").getBytes(StandardCharsets.UTF_8)));

        runImport("2", dir.getPath());

        assertReferenceImported();
    }

    @Test
    public void importJson() throws Exception {
        // JSON uses its own field names and ISO dates, and unlike the SQLite source it carries
        // batches.
        zipBase(dir, Map.of("base.json", ("{"
                + "\"goods\": [{\"barcode\": \"4810001\", \"name\": \"Молоко\", \"price\": 2.5}],"
                + "\"vop\": [{\"idVop\": \"1\", \"name\": \"Приход\"}],"
                + "\"van\": [{\"idVan\": \"ПС\", \"name\": \"Поставщики\"}],"
                + "\"orders\": [{\"number\": \"15\", \"date\": \"2024-05-01T12:00:00Z\", \"idSupplier\": \"ПС1\", \"details\": ["
                + "{\"barcode\": \"4810001\", \"quantity\": 3, \"price\": 2.5}, {\"barcode\": \"4810002\", \"quantity\": 1, \"price\": 4}]}],"
                + "\"batches\": [{\"idBatch\": \"B1\", \"number\": \"П-1\", \"date\": \"2024-05-01T12:00:00Z\", \"barcode\": \"4810001\", \"price\": 2}]"
                + "}").getBytes(StandardCharsets.UTF_8)));

        runImport("3", dir.getPath());

        assertReferenceImported();
        // The batch comes with the JSON import. Its ISO date "2024-05-01T12:00:00Z" is compared
        // only as yyyy-MM-dd, giving "2024-05-01".
        BatchEntity batch = new BatchDao().getListByBarcode("4810001", null).get(0);
        assertEquals("B1", batch.idBatch);
        assertEquals("2024-05-01", DateExtentions.toString(batch.date, DateExtentions.FORMAT_YYYY_MM_DD));
    }

    @Test
    public void importArchiveWithImagesFolder() throws Exception {
        // base.zip made by zipping the data file and an images folder (with a subfolder) holds folder entries too
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("tsd.csv", String.join("\n",
                "G;4810001;Молоко;2.5",
                "O;1;R1;Приход;;;;0",
                "N;ПС;Поставщики",
                "Z;2024-05-01;15;ПС1;4810001;3;2.5",
                "Z;2024-05-01;15;ПС1;4810002;1;4").getBytes(StandardCharsets.UTF_8));
        // Keys ending in "/" become directory entries with no data.
        entries.put("images/", new byte[0]);
        entries.put("images/4810001.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        entries.put("images/thumbs/", new byte[0]);
        entries.put("images/thumbs/4810001.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        zipBase(dir, entries);

        runImport("1", dir.getPath());

        assertReferenceImported();
        // Only the top-level image is checked: it must end up in the app's images folder with its
        // 4 bytes.
        File image = new File(Dirs.getInstance().images, "4810001.jpg");
        assertTrue(image.getPath(), image.isFile());
        assertEquals(4, image.length());
    }

    @Test
    public void exportSQLite() throws Exception {
        // The prefix encodes the document from addClosedDocument: 240506102030 is 2024-05-06
        // 10:20:30 as yyMMddHHmmss, 1 is the operation and 7 is the number.
        File file = runExport("0", dir.getPath(), dir, "dok_240506102030_1_7_", ".db");

        android.database.sqlite.SQLiteDatabase out = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (Cursor dok = out.rawQuery("select num, vop from dok", null);
             Cursor pos = out.rawQuery("select barcode, quant from pos order by npp", null)) {
            assertTrue(dok.moveToFirst());
            assertEquals("7", dok.getString(0));
            assertEquals(2, pos.getCount());
            pos.moveToLast();
            assertEquals("4810002", pos.getString(0));
        } finally {
            out.close();
        }
    }

    @Test
    public void exportCsv() throws Exception {
        File file = runExport("1", dir.getPath(), dir, "dok_240506102030_1_7_", ".csv");

        List<String> lines = Files.readAllLines(file.toPath());
        // One D header line and two P lines, one for each document line.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("D;1;240506102030;7;"));
        // The second P line holds npp 2, time 10:21:00 (10:20 plus npp 2 minus 1), barcode 4810002
        // and quantity 1.0 (3 minus 2).
        assertTrue(lines.get(2), lines.get(2).startsWith("P;2;2024-05-06 10:21:00;4810002;1.0;"));
    }

    @Test
    public void exportXml() throws Exception {
        File file = runExport("2", dir.getPath(), dir, "dok_240506102030_1_7_", ".xml");

        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<document dv=\"2024-05-06 10:20:30\" num=\"7\" vop=\"1\""));
        assertTrue(xml, xml.contains("npp=\"1\" barcode=\"4810001\""));
        assertTrue(xml, xml.contains("npp=\"2\" barcode=\"4810002\""));
    }

    @Test
    public void exportJson() throws Exception {
        File file = runExport("3", dir.getPath(), dir, "document_240506102030_1_7_", ".json");

        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The spaces around the colon match the exporter's pretty-printed output.
        assertTrue(json, json.contains("\"number\" : \"7\""));
        assertTrue(json, json.contains("\"barcode\" : \"4810001\""));
        assertTrue(json, json.contains("\"barcode\" : \"4810002\""));
    }

    @Test
    public void exportJsonSkipsArchivedDocuments() throws Exception {
        // The first export marks the document processed, and its file is deleted. A second unload
        // must then write nothing, because archived documents are skipped.
        runExport("3", dir.getPath(), dir, "document_", ".json").delete();
        clickMenu(openExchange(), R.string.unload_data);
        waitForTask();
        assertEquals(0, dir.list().length);
    }

    @Test
    public void exportKeepsAfternoonHours() throws Exception {
        // The document's date is overwritten in the database with an afternoon time. For
        // 2024-05-06 15:42:00, the file name must carry 240506154200 and the JSON "06-05-2024
        // 15:42", so hours must come out as 15 and not 03.
        setPreferences("3", dir.getPath());
        ObmenActivity activity = openExchange();
        DB.getInstance().getDatabase().execSQL("update dok set dv = ? where _id = ?",
                new Object[]{"2024-05-06 15:42:00", addClosedDocument()});
        clickMenu(activity, R.string.unload_data);
        waitForTask();
        String name = dir.list()[0];
        assertTrue(name, name.startsWith("document_240506154200_"));
        String json = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"date\" : \"06-05-2024 15:42\""));
    }

    @Test
    public void importRefusedWhileDocumentsUnexported() throws Exception {
        // A base.zip holding a single goods line.
        zipBase(dir, Map.of("tsd.csv", "G;4810001;Молоко;2.5".getBytes(StandardCharsets.UTF_8)));
        setPreferences("1", dir.getPath());
        ObmenActivity activity = openExchange();
        // An unexported closed document must block the import.
        addClosedDocument();

        clickMenu(activity, R.string.download_data);
        // The refusal is an alert whose message view holds the warning text, and the goods have
        // not been loaded.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.alert_unloaded_documents_found), message.getText().toString());
        assertNull(new GoodsDao().getEntityByBarcode("4810001"));

        // with confirmation on, the import runs once the user agrees
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_GENERAL_CONFIRM_LOAD_DB), true).commit();
        // Reloads the settings so the new confirmation value takes effect before the next click.
        Preferences.readPreferences();
        clickMenu(activity, R.string.download_data);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask();
        assertEquals("Молоко", new GoodsDao().getEntityByBarcode("4810001").name);
    }

    // ---- helpers, shared with the FTP and SMB tests ----

    /**
     * Settings for a file exchange through dir (a folder or smb:// share) in the given format.
     */
    static void setPreferences(String type, String dir) {
        App app = App.instance;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_OBMEN_TYPE), type)
                .putString(app.getString(R.string.pref_OBMEN_DIR), dir)
                .commit();
        // Loads the stored values into the app's Preferences. Without it, a screen opened next
        // would still see the old type and folder.
        Preferences.readPreferences();
    }

    /**
     * Starts the app at the main screen and opens the exchange screen through its menu entry.
     */
    static ObmenActivity openExchange() {
        // setup runs the activity through create, start and resume so its menu list is filled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, R.string.menu_data_exchange);
        // The menu click only records the intent. It is checked to target ObmenActivity, and the
        // screen is then built from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ObmenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ObmenActivity.class, intent).setup().get();
    }

    /**
     * Clicks the button-menu entry with this caption, as a user taps it.
     */
    static void clickMenu(android.app.Activity activity, int caption) {
        String text = activity.getString(caption);
        // The main screen's menu list has its own id. Every other screen uses listView.
        ListView list = activity.findViewById(activity instanceof MainActivity ? R.id.listViewMenu : R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from the laid-out list, so every
            // entry is reached.
            View row = list.getAdapter().getView(i, null, list);
            TextView item = row.findViewById(R.id.item);
            // contentEquals compares the caption with the TextView's CharSequence text.
            if (text.contentEquals(item.getText())) {
                item.performClick();
                // With the looper paused, the click's posted work, such as starting an activity or
                // showing a dialog, runs only here.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No entry has this caption.
        throw new AssertionError("no menu entry " + text);
    }

    /**
     * Waits for the exchange task's dialog to offer its OK button (shown when the work ends) and
     * returns the dialog's log.
     */
    static String waitForTask() throws InterruptedException {
        // Polls up to 600 times, 50 ms apart, for a total of about 30 seconds. Each round idles
        // the main looper so results posted by the background task reach the dialog.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog) {
                View ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                TextView log = dialog.findViewById(R.id.message);
                // A dialog without the OK button or the log view, or with a hidden OK button,
                // counts as still running.
                if (ok != null && log != null && ok.getVisibility() == View.VISIBLE)
                    return log.getText().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the exchange did not finish");
    }

    static void runImport(String type, String dir) throws InterruptedException {
        setPreferences(type, dir);
        ObmenActivity activity = openExchange();
        clickMenu(activity, R.string.download_data);
        String log = waitForTask();
        // Success is judged by the completed text in the log. The log becomes the failure message.
        assertTrue(log, log.contains(activity.getString(R.string.completed)));
    }

    /**
     * Exports the closed document addClosedDocument makes and returns the one file found in
     * folder, checking that the document is archived.
     */
    static File runExport(String type, String dir, File folder, String prefix, String suffix) throws InterruptedException {
        setPreferences(type, dir);
        ObmenActivity activity = openExchange();
        long id = addClosedDocument();
        clickMenu(activity, R.string.unload_data);
        String log = waitForTask();
        assertTrue(log, log.contains(activity.getString(R.string.completed)));

        // processed equal to 1 means the export archived the document.
        assertEquals(1, new DocumentDao().getEntityById_2(id).processed);
        // Exactly one file must match both the prefix and the suffix. The task's log is the
        // failure message when the count differs.
        File[] files = folder.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(suffix));
        assertNotNull(files);
        assertEquals(log, 1, files.length);
        return files[0];
    }

    /**
     * Goods, operation, analytics type and an order with two lines, as every format imports them.
     */
    static void assertReferenceImported() {
        // Order 15 must have both lines, including 4810002, which is not in the goods list.
        assertEquals("Молоко", new GoodsDao().getEntityByBarcode("4810001").name);
        VopEntity vop = new VopDao().getEntityByVop("1");
        assertEquals("Приход", vop.name);
        assertEquals("Поставщики", new VanDao().getEntityByIdVan("ПС").name);
        assertEquals(2, new OrderDetailDao().getDetailsByNumberOrder("15", null, null).size());
    }

    /**
     * A closed, unexported document of operation 1, number 7, with two lines.
     */
    static long addClosedDocument() {
        DocumentEntity document = new DocumentEntity();
        // The Date constructor takes the year since 1900 and a zero-based month, so 124 and 4 give
        // May 2024. The date is 2024-05-06 10:20:30 in the default time zone.
        document.date = new Date(124, 4, 6, 10, 20, 30);
        document.number = "7";
        document.vop = new VopEntity();
        document.vop.idVop = "1";
        // Closed but not processed, so the export picks it up and the import refuses to run.
        document.closed = 1;
        long id = new DocumentDao().insert(document);
        for (int npp = 1; npp <= 2; npp++) {
            DocumentDetailEntity line = new DocumentDetailEntity();
            line.idDocument = id;
            line.npp = npp;
            line.date = new Date(124, 4, 6, 10, 20 + npp - 1, 0);
            line.barcode = "481000" + npp;
            line.quantity = 3 - npp;
            line.price = 2.5;
            new DocumentDetailDao().insert(line);
        }
        return id;
    }

    /**
     * Writes base.zip with these entries into folder.
     */
    static void zipBase(File folder, Map<String, byte[]> entries) throws IOException {
        // Always writes base.zip, replacing any earlier one. Entries follow the map's iteration
        // order, so a LinkedHashMap keeps each folder entry ahead of its files, while Map.of gives
        // no fixed order.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "base.zip")))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                // Directory entries write zero bytes.
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
    }
}
