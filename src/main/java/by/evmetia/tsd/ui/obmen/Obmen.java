/*
 * Common base for the exchange formats. exportDocument picks the SQLite, CSV, XML or JSON subclass
 * and calls unloadDocument, which does nothing at this level. Shared helpers read
 * Preferences.obmen, which selects FTP through FtpObmen, an "smb:" share opened with NTLM domain,
 * user and password, or a local directory. checkDir validates the directory and optionally
 * base.zip. downloadDatabase copies base.zip into the temp directory, where unzip can extract it
 * into the temp and files directories. uploadDocument copies a file from the temp directory to the
 * exchange target. documentFileName builds a sanitized export name ending in the device id.
 */
package by.evmetia.tsd.ui.obmen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import by.brivenor.Utils;
import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.FileExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Result;
import by.evmetia.tsd.global.Zip;
import by.evmetia.tsd.global.helpers.Helpers;
import by.evmetia.tsd.ui.documents.DocumentListActivity;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.obmen.file.json.ObmenJSON;
import by.evmetia.tsd.ui.obmen.lsfusion.ObmenType;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public abstract class Obmen {
    public Context context;
    /**
     * getClass() resolves to the concrete subclass, so log lines carry that subclass's name.
     */
    org.apache.log4j.Logger logger = Logger.getLogger(getClass());

    public Obmen(Context context) {

        this.context = context;
    }

    /**
     * Any ObmenType constant without a case throws IncompatibleClassChangeError, and a null type
     * shows an alert instead of exporting.
     */
    public static void exportDocument(Context context, ObmenType obmenType, Long idDocument) {

        Obmen obmen = null;

        if (obmenType != null) {
            switch (obmenType) {
                case SQLite:
                    obmen = new ObmenSQLite(context);
                    break;
                case CSV:
                    obmen = new ObmenCSV(context);
                    break;
                case XML:
                    obmen = new ObmenXml(context);
                    break;
                case JSON:
                    obmen = new ObmenJSON(context);
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
        }

        if (obmenType == null) {
            DialogExtentions.alert(context, "Неверный формат обмена!");
            return;
        }

        obmen.unloadDocument(idDocument);
    }

    public Result checkDir(boolean checkBaseFile) {
        String file;

        logger.info("checkBaseFile: " + checkBaseFile);

        // A blank or whitespace-only directory setting is reported before any file system or
        // network access.
        if (Preferences.obmen.dir.trim().isEmpty()) {
            return new Result.Error(context.getString(R.string.exchange_directory_not_set));
        }

        // Paths starting with "smb:" are checked through jcifs using the NTLM credentials from
        // Preferences.obmen; other paths are treated as local files.
        if (Preferences.obmen.dir.startsWith("smb:")) {
            try {
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                        Preferences.obmen.domain, Preferences.obmen.user, Preferences.obmen.pass
                );
                SmbFile sf = new SmbFile(Preferences.obmen.dir, auth);
                if (!sf.exists())
                    return new Result.Error(String.format("Не найден каталог обмена %s", Preferences.obmen.dir));

                // base.zip is looked for at the directory passed through Utils.addbs, the same
                // path downloadDatabase copies from.
                if (checkBaseFile) {
                    file = Utils.addbs(Preferences.obmen.dir) + "base.zip";
                    sf = new SmbFile(file, auth);
                    if (!sf.exists()) {
                        return new Result.Error(context.getString(R.string.file_not_found) + ", " + file);
                    }
                }
            } catch (IOException ex) {
                return new Result.Error(ex.getMessage());
            }
        } else {
            File dir = new File(Preferences.obmen.dir);
            if (!dir.exists())
                return new Result.Error(String.format("Не найден каталог обмена %s", Preferences.obmen.dir));

            if (checkBaseFile) {
                file = Utils.addbs(Preferences.obmen.dir) + "base.zip";
                File sf = new File(file);
                if (!sf.exists()) {
                    return new Result.Error(context.getString(R.string.file_not_found) + ", " + file);
                }
            }

        }

        return new Result.Success();
    }

    @NonNull
    public String documentFileName(Date date, String docNumber, String author) {
        var fileName = String.format("document_%s_%s_%s_%s",
                DateExtentions.toString(date, "yyMMddHHmmss"),
                docNumber,
                author,
                getDocumentPrefix())
                .replaceAll("[\\\\/:*?\"<>|+%!@ ]", "");
        return fileName;
    }

    /**
     * At this level the temp directory is emptied recursively, the intent is not used, and the
     * result is always true.
     */
    public boolean downloadData(Intent intent) {
        FileExtentions fileExtentions = new FileExtentions();
        fileExtentions.cleanDirectoryRecursive(Dirs.getInstance().temp);
        return true;
    }

    public Result downloadDatabase() {
        Result result;

        // With FTP enabled, checkDir is skipped and FtpObmen handles the download itself.
        if (Preferences.obmen.ftp) {
            return new FtpObmen(context).downloadDb();
        } else {

            // Checking with checkBaseFile true makes a missing base.zip fail before anything is
            // copied.
            result = checkDir(true);
            if (result.hasError()) {
                return result;
            }

            // Both branches write to the same temp base.zip that FtpObmen.downloadDb uses.
            File toFile = new File(Dirs.getInstance().temp + "base.zip");

            if (Preferences.obmen.dir.startsWith("smb:")) {

                try {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                            Preferences.obmen.domain, Preferences.obmen.user, Preferences.obmen.pass
                    );

                    SmbFile fromFile = new SmbFile(Utils.addbs(Preferences.obmen.dir) + "base.zip", auth);
                    FileExtentions sourceFile = new FileExtentions();
                    sourceFile.copyFileFromSmb(fromFile, toFile);

                } catch (Exception ex) {
                    // Any exception during the copy becomes an error carrying only its message.
                    return new Result.Error(ex.getMessage());
                }
            } else {
                try {
                    File fromFile = new File(Utils.addbs(Preferences.obmen.dir) + "base.zip");
                    FileExtentions sourceFile = new FileExtentions();
                    sourceFile.copyFile(fromFile, toFile);
                } catch (Exception ex) {
                    return new Result.Error(ex.getMessage());
                }
            }
        }

        return new Result.Success();
    }

    /**
     * Device id from the device helper, so exports from different devices get different names.
     */
    public String getDocumentPrefix() {
        return Helpers.getInstance().deviceHelper.DEVICE_ID;
    }

    /**
     * Empty here, so exportDocument only exports through subclasses that override it.
     */
    public void unloadDocument(Long idDocument) {

    }

    protected Result unzip(File file) {

        Zip zip;

        // A missing archive returns the file_not_found resource error without calling the
        // unzipper.
        if (!file.exists())
            return new Result.Error(R.string.file_not_found);

        zip = new Zip();
        // Extracts from the temp directory into the files directory; a false return passes on
        // zip.errorString.
        if (!zip.unZip(file.getAbsolutePath(), Dirs.getInstance().temp, Dirs.getInstance().files))
            return new Result.Error(zip.errorString);

        return new Result.Success();
    }

    public void updateDocumentsList() {
        // The context must be an Activity; only DocumentListActivity, matched by simple class name
        // ignoring case, is refreshed, with both fetch arguments null.
        Activity activity = (Activity) context;
        String className = activity.getClass().getSimpleName();

        if (className.equalsIgnoreCase(DocumentListActivity.class.getSimpleName())) {
            DocumentListActivity documentListActivity = (DocumentListActivity) activity;
            documentListActivity.fetchData(null, null);
        }
    }

    /**
     * fileName is relative to the temp directory. FTP gets the full temp path and keeps only its
     * base name remotely, while the smb and local branches copy it under the same name into the
     * exchange directory.
     */
    public Result uploadDocument(String fileName) {
        Result result;
        File fromFile = new File(Dirs.getInstance().temp + fileName);

        if (Preferences.obmen.ftp) {
            return new FtpObmen(context).uploadDocument(Dirs.getInstance().temp + fileName);
        } else {
            // checkBaseFile is false here, so only the exchange directory's existence is checked.
            result = checkDir(false);
            if (result.hasError()) {
                return result;
            }

            if (Preferences.obmen.dir.startsWith("smb:")) {

                try {
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                            Preferences.obmen.domain, Preferences.obmen.user, Preferences.obmen.pass
                    );

                    SmbFile toFile = new SmbFile(Utils.addbs(Preferences.obmen.dir) + fileName, auth);
                    FileExtentions sourceFile = new FileExtentions();
                    sourceFile.copyFileToSmb(fromFile, toFile);

                } catch (Exception ex) {
                    return new Result.Error(ex.getMessage());
                }
            } else {
                try {
                    File toFile = new File(Utils.addbs(Preferences.obmen.dir) + fileName);
                    FileExtentions sourceFile = new FileExtentions();
                    sourceFile.copyFile(fromFile, toFile);
                } catch (Exception ex) {
                    return new Result.Error(ex.getMessage());
                }
            }
        }

        return new Result.Success();
    }
}
