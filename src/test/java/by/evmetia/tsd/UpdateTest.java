package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.main.MainActivity;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import by.evmetia.tsd.stubs.UpdateServer;

/**
 * Update, log and sending files, from the main screen's options menu: the HTTP update server
 * stand-in (stubs/by/evmetia/tsd/stubs/UpdateServer) and Apache FtpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateTest {

    /**
     * The rule deletes the server folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    /**
     * Each server stays null unless a test starts it; tearDown checks for null.
     */
    private UpdateServer http;
    private FtpServer ftp;

    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("server");
        new File(root, "android/tsd").mkdirs();
        new File(root, "android/logs").mkdirs();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        prefs.putString("pref_UPDATEAPP_SERVER", "127.0.0.1");
        prefs.putString("pref_UPDATEAPP_DIR", "tsd");
        // The start-up check is off by default so that only the first test, which turns it on,
        // sees an announcement at launch.
        prefs.putBoolean("pref_UPDATEAPP_BACKGROUND", false);
        prefs.commit();
        // readPreferences copies the stored values into the static Preferences fields, so it
        // follows every committed edit here and in the tests.
        Preferences.readPreferences();
    }

    @After
    public void tearDown() {
        if (http != null) http.stop();
        if (ftp != null) ftp.stop();
    }

    @Test
    public void checkUpdateOverHttpAtStartAndFromMenu() throws Exception {
        // The code is one above the one the test later treats as installed, so it counts as newer.
        version(1204650001L, "2.0");
        http = new UpdateServer(new File(root, "android"));
        http.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_UPDATEAPP_BACKGROUND", true).commit();
        Preferences.readPreferences();

        // start-up check: a newer version is only announced on the main screen
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView available = activity.findViewById(R.id.updateAvailable);
        // The check runs in the background, so the test polls until the notice shows.
        PrintingTest.waitFor(() -> available.getVisibility() == View.VISIBLE);
        assertTrue(available.getText().toString().contains("2.0"));

        // menu check: the question, then the browser opens the download
        shadowOf(activity).clickMenuItem(R.id.action_check_update);
        AlertDialog question = waitForDialog(activity.getString(R.string.update_question, "2.0"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PrintingTest.idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The download link carries the device id and the folder from pref_UPDATEAPP_DIR.
        assertEquals("http://127.0.0.1:8119/download?device=" + deviceId() + "&path=tsd", browser.getDataString());

        // the same version as installed: no notice, "latest" is said
        version(1204650000L, "1.0");
        // With the installed version on the server, the menu check says update_latest, and the
        // notice is expected to be hidden.
        shadowOf(activity).clickMenuItem(R.id.action_check_update);
        waitForDialog(activity.getString(R.string.update_latest));
        assertEquals(View.GONE, available.getVisibility());
    }

    @Test
    public void downloadOverFtpAndInstall() throws Exception {
        version(1204650001L, "2.0");
        // A four-byte file, so a length of 4 below means the whole file has arrived.
        Files.write(new File(root, "android/tsd/new.apk").toPath(), new byte[]{1, 2, 3, 4});
        startFtp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_download_apk_file);
        waitForDialog(activity.getString(R.string.update_question, "2.0"))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(Dirs.getInstance().update + activity.getString(R.string.apk_file));
        PrintingTest.waitFor(() -> apk.length() == 4);

        // the app asks for the right to install packages first; the user grants it
        Intent ask = waitForStarted(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        // The permission is granted before the result is delivered, so it reads as granted when
        // the app handles that result.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        PrintingTest.idle();

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Exactly one installer session is expected, for this app's package.
        assertEquals(1, installer.getAllSessions().size());
        PackageInstaller.SessionInfo info = installer.getAllSessions().get(0);
        assertEquals(activity.getPackageName(), info.getAppPackageName());
        Object session = Shadow.extract(installer.openSession(info.getSessionId()));
        // The Robolectric session records a status receiver when it is committed, so a non-null
        // field means the install was committed.
        assertNotNull("session committed", ReflectionHelpers.getField(session, "statusReceiver"));
    }

    @Test
    public void sendLogToSupportAndViewIt() throws Exception {
        startFtp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A marker line is logged before the upload so that the viewer can be checked for it
        // later.
        Logger.getLogger(UpdateTest.class).info("marker line for support");

        shadowOf(activity).clickMenuItem(R.id.action_unload_log_file);
        waitForDialog(activity.getString(R.string.question_send_logfile_to_developers))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File logs = new File(root, "android/logs");
        // The upload is one zip file in android/logs, named ending with _log.zip.
        PrintingTest.waitFor(() -> logs.list().length == 1);
        File zip = logs.listFiles()[0];
        assertTrue(zip.getName().endsWith("_log.zip"));
        // The zip may still be being written; zipEntries returns what it can read, so the test
        // polls until the entry appears and then checks that it is the only entry.
        PrintingTest.waitFor(() -> zipEntries(zip).contains("terminal.log"));
        assertEquals(List.of("terminal.log"), zipEntries(zip));

        shadowOf(activity).clickMenuItem(R.id.action_log);
        PrintingTest.idle();
        // The log action shows a dialog whose textLog view holds the log text.
        TextView textLog = ShadowDialog.getLatestDialog().findViewById(R.id.textLog);
        assertTrue(textLog.getText().toString().contains("marker line for support"));
    }

    @Test
    public void updateErrorsReachTheUser() throws Exception {
        // FTP: a version file whose code is no number
        Files.writeString(new File(root, "android/tsd/evmetia-tsd.ver").toPath(), "VERSIONCODE=abc\nVERSIONNAME=2.0\nAPKFILE=new.apk\n");
        startFtp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_download_apk_file);
        // The error text is expected to name the bad version code.
        waitForDialog("abc");

        // HTTP: no update server set
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_UPDATEAPP_SERVER", "").commit();
        Preferences.readPreferences();
        shadowOf(activity).clickMenuItem(R.id.action_check_update);
        // With an empty server setting, the message is expected to mention the host.
        waitForDialog("host");

        // HTTP: no version file in the asked folder
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_UPDATEAPP_SERVER", "127.0.0.1").commit();
        Preferences.readPreferences();
        // This folder is never created, so the server has no version file to serve.
        http = new UpdateServer(new File(root, "empty"));
        http.start();
        shadowOf(activity).clickMenuItem(R.id.action_check_update);
        waitForDialog("Нет файла версии");
    }

    // ---- helpers

    private void version(long code, String name) throws Exception {
        // Three key=value lines; APKFILE names the file under android/tsd that the download
        // fetches.
        Files.writeString(new File(root, "android/tsd/evmetia-tsd.ver").toPath(),
                "VERSIONCODE=" + code + "\nVERSIONNAME=" + name + "\nAPKFILE=new.apk\n");
    }

    private static String deviceId() {
        // The same id the app puts in the download link.
        return by.evmetia.tsd.global.helpers.Helpers.getInstance().deviceHelper.DEVICE_ID;
    }

    private void startFtp() throws Exception {
        // The FTP server shares root with the HTTP server; the field lets tearDown stop it.
        ftp = ExchangeFtpTest.startFtpServer(root);
    }

    private static List<String> zipEntries(File zip) {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Any read error, such as a file still being written, is swallowed and the names read
            // so far are returned, which is why callers poll.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                names.add(entry.getName());
        } catch (Exception ignored) {
        }
        return names;
    }

    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array cell lets the lambda hand out the intent; getNextStartedActivity removes it
        // from the queue.
        PrintingTest.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a shown dialog whose message contains the text. */
    private static AlertDialog waitForDialog(String text) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        PrintingTest.waitFor(() -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                // Only showing dialogs with a message view count, matched by substring; the first
                // match is returned.
                if (dialog.isShowing() && message != null && message.getText().toString().contains(text)) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
