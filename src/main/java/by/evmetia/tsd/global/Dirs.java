/*
 * Lazily built singleton that computes the app's directory paths. It creates the internal
 * subdirectories for temp, update, database, images and logs. On first use it also seeds the
 * internal licence file and tsd.db from external storage when only the external copies exist.
 * Logger and other classes read these paths from it.
 */
package by.evmetia.tsd.global;

import android.os.Environment;
import android.util.Log;

import by.brivenor.Utils;
import by.brivenor.extentions.FileExtentions;
import by.evmetia.tsd.R;

import java.io.File;

/**
 * All terminal directories
 */
public class Dirs {

    /**
     * Set once inside the synchronized getInstance and shared by every later caller.
     */
    private static Dirs sInstance;
    private org.apache.log4j.Logger logger = null;
    /**
     * Left null when external storage is absent or missing, and then extDatabase stays null too.
     */
    public String extFiles; // поддиректория дикиректории Термина в Storage
    public String extDatabase; // расположение фаулов терминаловского стораджа с данными
    public String files;
    public String temp;
    public String update;
    public String database;
    public String images;
    public String logs;

    private Dirs() {

        final File file = Environment.getExternalStorageDirectory();
        if (file != null) {
            if (file.exists()) {
                extFiles = Utils.addbs(file.getPath()) + Utils.addbs(App.instance.getString(R.string.application_dir));
                extDatabase = extFiles + "database/";
            }
        }
        // Every path ends with a separator through Utils.addbs, so plain file names can be
        // appended.
        files = Utils.addbs(App.instance.getFilesDir().getAbsolutePath());
        temp = files + "temp/";
        update = files + "update/";
        database = files + "database/";
        images = files + "images/";
        logs = files + "logs/";
        try {
            File f;

            // Each subdirectory is created only when missing. A failure is logged with
            // android.util.Log and does not stop construction.
            f = new File(temp);
            if (!f.exists())
                f.mkdir();

            f = new File(update);
            if (!f.exists())
                f.mkdir();

            f = new File(database);
            if (!f.exists())
                f.mkdir();

            f = new File(images);
            if (!f.exists())
                f.mkdir();

            f = new File(logs);
            if (!f.exists())
                f.mkdir();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
    }

    public synchronized static Dirs getInstance() {
        Dirs dir;
        if (sInstance == null) {
            dir = new Dirs();
            // The instance is stored before Logger.getLogger runs, because that call reenters
            // getInstance. The reentrant lock lets it through, and it gets this object rather than
            // building a second one.
            sInstance = dir;
            sInstance.logger = Logger.getLogger(dir.getClass());
            try {
                // The licence file is copied only when the internal copy is absent and the
                // external one exists, so an existing internal file is never overwritten.
                final File file = new File(sInstance.extFiles + "lic");
                final File newFile = new File(sInstance.files + "lic");
                if (!newFile.exists()) {
                    if (file.exists()) {
                        sInstance.logger.info("Copy file: " + file);
                        new FileExtentions().copyFile(file, newFile);
                    }
                }
                File file2 = new File(sInstance.extDatabase + "tsd.db");
                File newFile2 = new File(sInstance.database + "tsd.db");
                if (!newFile2.exists()) {
                    if (file2.exists()) {
                        sInstance.logger.info("Copy file: " + file2);
                        new FileExtentions().copyFile(file2, newFile2);
                    }
                }
            } catch (final Exception localException) {
                // Logger.getLogger returns null when its configuration fails, so the error is
                // logged only if a logger exists.
                if (sInstance.logger != null) {
                    sInstance.logger.error(localException.toString());
                }
            }
        }
        return sInstance;
    }
}
