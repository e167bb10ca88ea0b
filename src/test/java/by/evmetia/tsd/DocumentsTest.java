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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.ui.documents.DocumentActivity;
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.orders.OrderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void setUp() {
        App.deviceManufacturer = "INVENTORY";
    }

    /** The documents list, opened from the main screen's menu. */
    private DocumentListActivity openDocumentList() {
        DB db = DB.getInstance(App.instance);
        db.open(Dirs.getInstance().database + Preferences.general.databaseName);
        db.createDatabase();
        return Robolectric.buildActivity(DocumentListActivity.class).setup().get();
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
    }
}
