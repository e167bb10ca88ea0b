/*
 * Small static helpers. They turn a null Integer into zero, JPEG-compress and Base64-encode an
 * image from the images directory, add a trailing slash to a path, and pick the n-th delimited
 * word from a string.
 */
package by.brivenor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import by.evmetia.tsd.global.Dirs;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;

public abstract class Utils {
    public static int NVL(Integer integer){
        return integer == null ? 0 : integer;
    }
    public static String encodeImageFileToString(String imageFileName) {
        if (StringUtils.isEmpty(imageFileName))
            return null;

        // The name is appended directly to the images path; no separator is added here.
        String fullFileName = Dirs.getInstance().images + imageFileName;
        Bitmap bm = BitmapFactory.decodeFile(fullFileName);
        if (bm == null)
            return null;

        Bitmap.createBitmap(bm);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Quality is 50 on a 0–100 scale; Base64.DEFAULT inserts line breaks into the encoded
        // output.
        bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    /**
     * "a/b" becomes "a/b/", and "a/b/" is returned unchanged; a null path throws
     * NullPointerException.
     */
    public static String addbs(String path){
        if (!path.endsWith("/"))
            path = path + "/";
        return  path;
    }

    public static String getWordNum(String str, String delimiter, int num){
        // The delimiter is a regular expression and trailing empty pieces are kept. With str
        // "a;b;" and delimiter ";", num 2 gives "" and num 3 gives null. num is zero-based, and a
        // negative num passes the check and throws.
        String[] words = TextUtils.split(str, delimiter);
        // Проверяем наличие данного слова
        if (words == null || words.length <= num) {
            return  null;
        }
        return words[num];
    }
}
