/*
 * Decides the device's demo mode from a licence file. The expected licence is the upper-case hex
 * MD5 of "LSTSD." plus the device id. update() reads the lic file in the app files directory and
 * checks it. updateScannedData splits scanned text into 32-character hashes, and when one matches
 * it rewrites the file with the device hash. Both paths set Helpers' deviceHelper.DEMO through
 * check.
 */
package by.evmetia.tsd.global;

import android.text.TextUtils;

import by.evmetia.tsd.global.helpers.Helpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Sec {

    // длина одного хеша в сканированных данных
    private static final int size_scannedData = 32;

    public Sec() {
    }

    // обновление данных
    public void update() {
        check(read());
    }

    // обновление данных
    public void updateScannedData(String scannedUID) {

        // Without a device id no hash can be formed, so the scan is ignored and DEMO is left as it
        // was.
        if (TextUtils.isEmpty(Helpers.getInstance().deviceHelper.DEVICE_ID)) {
            return;
        }
        List<String> list;

        // Chunks are cut from the left and a short remainder is dropped. For example, 70
        // characters give two hashes and the last 6 characters are discarded.
        list = splitScannedData(scannedUID, size_scannedData);

        // On a match the file is overwritten with only this device's hash. Write errors are
        // ignored.
        if (check(list)) {
            try {
                FileOutputStream out = new FileOutputStream(Dirs.getInstance().files + "lic", false);
                out.write(this.hash().getBytes());
                out.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    // проверка данных
    private boolean check(List<String> arrayList) {
        String hashUID;

        // When Preferences reports an AVD, all checks are skipped and DEMO is cleared.
        if (!Preferences.isAVD()) {
            // DEMO is set first, so every early return below leaves the device in demo mode.
            Helpers.getInstance().deviceHelper.DEMO = true;
            if (TextUtils.isEmpty(Helpers.getInstance().deviceHelper.DEVICE_ID))
                return false;
            if (arrayList.isEmpty())
                return false;

            hashUID = hash();
            if (hashUID == null)
                return false;

            if (!arrayList.contains(hashUID))
                return false;
        }
        Helpers.getInstance().deviceHelper.DEMO = false;
        return true;
    }

    private String hash() {
        String uidStr;
        byte[] mb;
        MessageDigest mDigest;
        StringBuilder md5;

        // The id is upper-cased together with the prefix before hashing, so the case of the id
        // does not affect the result.
        uidStr = String.format("LSTSD.%s", Helpers.getInstance().deviceHelper.DEVICE_ID);
        try {
            mb = uidStr.toUpperCase().getBytes("UTF-8");
            mDigest = MessageDigest.getInstance("MD5");
            md5 = new StringBuilder(new BigInteger(1, mDigest.digest(mb)).toString(16).toUpperCase());
            // BigInteger drops leading zero digits, so the hex string is padded back to 32
            // characters to compare with the stored lines.
            while (md5.length() < 32) {
                md5.insert(0, "0");
            }
            return md5.toString();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException exception) {
            return null;
        }
    }

    private List<String> read() {
        List<String> arrayList;
        BufferedReader bufferedReader;

        arrayList = new ArrayList<>();
        try {
            // A missing or unreadable file gives an empty list, so check returns false. Lines are
            // trimmed and upper-cased to match hash().
            bufferedReader = new BufferedReader(new FileReader(Dirs.getInstance().files + "lic"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                arrayList.add(line.trim().toUpperCase());
            }
            bufferedReader.close();
        } catch (Exception exception) {
            // ignored
        }
        return arrayList;
    }

    private List<String> splitScannedData(String scannedUID, int count) {
        int size;
        List<String> arrayList;

        arrayList = new ArrayList<>();
        size = count;
        while (scannedUID.length() >= size) {
            arrayList.add(scannedUID.substring(0, size));
            scannedUID = scannedUID.substring(size);
        }
        return arrayList;
    }
}
