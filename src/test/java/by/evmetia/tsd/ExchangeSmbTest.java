package by.evmetia.tsd;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Data exchange by files through an SMB share (jcifs, SMB1): Debian's Samba (package samba) is
 * started here on 127.0.0.1:445 with a guest share "obmen" in a temp folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExchangeSmbTest {

    /**
     * Holds smb.conf, smbd's output and its log, pid, lock, state, cache and private folders, and
     * the shared folder.
     */
    private static File root;
    private static File share;
    /**
     * One smbd process serves every test in the class.
     */
    private static Process smbd;

    @BeforeClass
    public static void startSamba() throws Exception {
        root = Files.createTempDirectory("smb").toFile();
        share = new File(root, "share");
        share.mkdir();
        // The minimum protocol NT1 admits SMB1 clients. "map to guest = Bad User" together with
        // "guest ok" lets a client connect without an account. Every state folder is under root,
        // so smbd writes nothing outside the temporary folder.
        String conf = String.join("\n",
                "[global]",
                "server role = standalone server",
                "server min protocol = NT1",
                "smb ports = 445",
                "interfaces = 127.0.0.1",
                "bind interfaces only = yes",
                "disable netbios = yes",
                "map to guest = Bad User",
                "load printers = no",
                "disable spoolss = yes",
                "log file = " + root + "/smbd.log",
                "pid directory = " + root,
                "lock directory = " + root,
                "state directory = " + root,
                "cache directory = " + root,
                "private dir = " + root,
                "[obmen]",
                "path = " + share,
                "read only = no",
                "guest ok = yes",
                "force user = root",
                "");
        File confFile = new File(root, "smb.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // stderr is merged into smbd.out, which the failure message below reads back.
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", confFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(root, "smbd.out")).start();
        // Makes up to 31 connection attempts, each with a one-second timeout and half a second
        // apart. It gives up early if smbd has already exited, and puts smbd's output into the
        // error.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 445), 1000);
                break;
            } catch (IOException e) {
                if (attempt == 30 || !smbd.isAlive())
                    throw new IOException("smbd does not answer on 127.0.0.1:445: "
                            + new String(Files.readAllBytes(new File(root, "smbd.out").toPath())), e);
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        // waitFor makes sure the process has exited before its folder is deleted.
        smbd.destroy();
        smbd.waitFor();
        FileUtils.deleteDirectory(root);
    }

    @Before
    public void setUp() throws Exception {
        // Empties the share before each test, so a base.zip or export file from an earlier test
        // cannot change the result.
        FileUtils.cleanDirectory(share);
    }

    @Test
    public void importFromShare() throws Exception {
        ExchangeTest.zipBase(share, Map.of("tsd.csv", String.join("\n",
                "G;4810001;Молоко;2.5",
                "O;1;R1;Приход;;;;0",
                "N;ПС;Поставщики",
                "Z;2024-05-01;15;ПС1;4810001;3;2.5",
                "Z;2024-05-01;15;ПС1;4810002;1;4").getBytes(StandardCharsets.UTF_8)));

        ExchangeTest.runImport("1", "smb://127.0.0.1/obmen");

        ExchangeTest.assertReferenceImported();
    }

    @Test
    public void exportToShare() throws Exception {
        // The exported SQLite file is looked for in the share's local folder.
        ExchangeTest.runExport("0", "smb://127.0.0.1/obmen", share, "dok_240506102030_1_7_", ".db");
    }
}
