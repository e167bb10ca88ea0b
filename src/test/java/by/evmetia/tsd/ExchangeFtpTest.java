/*
 * Tests that files are exchanged through an FTP server instead of a local folder. Before each test
 * an Apache FtpServer is started on loopback, with its user's home in a temporary folder, and the
 * FTP settings are written to the app's preferences. The tests then run ExchangeTest's shared
 * import and export helpers and check base.zip being read from, or export files being written
 * into, the "obmen" folder under that home. After each test the server is stopped so that the next
 * setUp can bind port 21 again.
 */
package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import by.evmetia.tsd.global.App;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Data exchange by files through an FTP server (Apache FtpServer on 127.0.0.1:21, the port the
 * code fixes), folder "obmen" of user tsd.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExchangeFtpTest {

    /**
     * Holds the FTP home "ftp". Its root is also passed as the plain folder setting.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    /**
     * The "obmen" folder under the FTP home that the FTP dir setting names. Tests put base.zip
     * here and look for exported files here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        File home = tmp.newFolder("ftp");
        dir = new File(home, "obmen");
        // The folder has to exist before the server serves it.
        dir.mkdir();

        server = startFtpServer(home);

        App app = App.instance;
        // commit writes the FTP settings synchronously, so they are stored before the helpers open
        // any screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_OBMEN_FTP), true)
                .putString(app.getString(R.string.pref_OBMEN_FTP_SERVER), "127.0.0.1")
                .putString(app.getString(R.string.pref_OBMEN_FTP_USERNAME), "tsd")
                .putString(app.getString(R.string.pref_OBMEN_FTP_PASS), "tsd")
                .putString(app.getString(R.string.pref_OBMEN_FTP_DIR), "obmen")
                .commit();
    }

    /**
     * Starts Apache FtpServer on 127.0.0.1:21 with user tsd/tsd at home; port 21 may still be held
     * by another test run for a while.
     */
    static FtpServer startFtpServer(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The password is kept and compared as plain text, matching the "tsd" stored in the
        // preferences.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tsd");
        user.setPassword("tsd");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user upload files, which the export tests need.
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        FtpServer server = factory.createServer();
        // Tries start up to 61 times, one second apart. Attempts 0 to 59 sleep after a
        // configuration failure, and attempt 60 rethrows it, so a busy port is waited on for about
        // a minute.
        for (int attempt = 0; ; attempt++) {
            try {
                server.start();
                return server;
            } catch (FtpServerConfigurationException e) {
                if (attempt == 60)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    @After
    public void tearDown() {
        // Frees port 21 for the next test's server.
        server.stop();
    }

    @Test
    public void importOverFtp() throws Exception {
        // The same CSV data as the local-folder test, zipped into the FTP folder.
        ExchangeTest.zipBase(dir, Map.of("tsd.csv", String.join("\n",
                "G;4810001;Молоко;2.5",
                "O;1;R1;Приход;;;;0",
                "N;ПС;Поставщики",
                "Z;2024-05-01;15;ПС1;4810001;3;2.5",
                "Z;2024-05-01;15;ПС1;4810002;1;4").getBytes("UTF-8")));

        // Type "1" is CSV. The folder setting is only the temporary root, while the data sits
        // under the FTP home.
        ExchangeTest.runImport("1", tmp.getRoot().getPath());

        ExchangeTest.assertReferenceImported();
    }

    @Test
    public void exportOverFtp() throws Exception {
        ExchangeTest.runExport("0", tmp.getRoot().getPath(), dir, "dok_240506102030_1_7_", ".db");

        // No file ending in .tmp may be left in the FTP folder after the export.
        assertEquals(0, dir.list((d, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void exportJsonOverFtpIgnoresTheFolderSetting() throws Exception {
        // The folder setting points to a "none" folder that does not exist. The JSON file is still
        // expected in the FTP folder, so the folder setting must not decide where it goes.
        ExchangeTest.runExport("3", new File(tmp.getRoot(), "none").getPath(), dir, "document_", ".json");
    }
}
