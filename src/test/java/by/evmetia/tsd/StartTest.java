/*
 * Robolectric tests of the main screen at start-up. They cover the database created with its dok
 * table, the demo banner and first menu item, a scanned licence key arriving as a broadcast, the
 * licence invitation dialog, and the question shown on Back. Each test builds its own
 * MainActivity, so no state is carried between tests through fields.
 */
package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.helpers.Helpers;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.menu.ButtonMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensDatabaseAndShowsMenuInDemoMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(new File(Dirs.getInstance().database + "tsd.db").exists());
        // Counting the table in sqlite_master shows that the schema was created during start-up,
        // not only the file.
        assertEquals(1, DB.getInstance().getDatabase().compileStatement(
                "SELECT count(*) FROM sqlite_master WHERE name = 'dok'").simpleQueryForLong());
        // With no licence, the demo banner is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demoLayout).getVisibility());

        ListAdapter menu = ((android.widget.ListView) activity.findViewById(R.id.listViewMenu)).getAdapter();
        assertEquals(activity.getString(R.string.menu_documents_title), ((ButtonMenuItem) menu.getItem(0)).caption());
    }

    @Test
    public void scannedWrongLicenceKeyLeavesDemoMode() {
        // Both values are set before the activity is built. The test expects the serial to appear
        // as the device id, and the broadcast below to reach the app.
        App.deviceManufacturer = "INVENTORY";
        ShadowBuild.setSerial("TSD0001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.scanLicButton).performClick();
        AlertDialog invitation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(invitation.isShowing());

        Intent scan = new Intent("inventory.barcode.SCAN");
        // The key scanned here is not accepted for this device.
        scan.putExtra("barcode", "0123456789ABCDEF0123456789ABCDEF");
        activity.sendBroadcast(scan);
        // Idles the looper so the broadcast is delivered and handled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(invitation.isShowing());
        // The invitation closes, yet the device stays in demo mode and the banner remains.
        assertTrue(Helpers.getInstance().deviceHelper.DEMO);
        assertEquals("TSD0001", ((TextView) activity.findViewById(R.id.deviceId)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demoLayout).getVisibility());
    }

    @Test
    public void scanLicenceInvitationClosesWithItsCancelButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.scanLicButton).performClick();
        AlertDialog invitation = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this dialog the positive button closes the invitation.
        invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(invitation.isShowing());
    }

    @Test
    public void backAsksBeforeClosing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back only asks; the activity finishes after the positive answer.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
