/*
 * Uses the update FTP server to check for updates, to download and install them, and to upload
 * zipped files. checkUpdate fetches a version file into the temp directory and reports its
 * VERSIONCODE, VERSIONNAME and APKFILE entries through OnCheckUpdateListener. downloadUpdate
 * fetches the APK into the update directory, copies it to Downloads and then starts ApkInstaller.
 * Each operation does its FTP work in doInBackground and shows dialogs and results in onPreExecute
 * and onPostExecute. All three share one FTPClient field and each one connects, logs in and
 * disconnects it on its own.
 */
package by.evmetia.tsd.appupdate;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import by.brivenor.HtmlBuilder;
import by.brivenor.async.Executor;
import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.FileExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Zip;
import by.evmetia.tsd.global.helpers.Helpers;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;
import by.evmetia.tsd.ui.global.dialogs.TaskDialog;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.main.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class AppUpdateManager
{
    private org.apache.log4j.Logger logger = Logger.getLogger(getClass());
    private final Context context;
    /**
     * Every task in this class uses this one client; each onPostExecute disconnects it if a failed
     * step returned while it was still connected.
     */
    private final FTPClient ftpClient = new FTPClient();

    public AppUpdateManager(Context context)
    {
        this.context = context;
    }

    /**
     * silent only suppresses the loading dialog; success and errors are always reported to
     * listener, which must not be null.
     */
    public void checkUpdate(boolean silent, OnCheckUpdateListener listener)
    {
        class CheckUpdateExecutor extends Executor
        {
            private LoadingDialog dialog;
            /**
             * Holds the FTP reply text or exception message of the step that failed, passed to
             * OnError.
             */
            private String errorString = "";
            private OnCheckUpdateListener listener;

            CheckUpdateExecutor(OnCheckUpdateListener listener)
            {
                this.listener = listener;
            }

            @Override
            protected Boolean doInBackground()
            {
                try
                {
                    // Connects on port 21 with a 10-second connect timeout and uses passive mode
                    // for data transfers.
                    ftpClient.setControlEncoding("UTF-8");
                    ftpClient.setConnectTimeout(10000);
                    ftpClient.connect(Preferences.update.server, 21);
                    ftpClient.enterLocalPassiveMode();

                    // Login, directory changes and retrieveFile report failure by returning false
                    // instead of throwing, so each result is checked and the server's reply text
                    // becomes the error.
                    if (!ftpClient.login(Preferences.update.userName, Preferences.update.pass))
                    {
                        errorString = ftpClient.getReplyString();
                        return false;
                    }

                    // Update files sit under android and then under the optional configured
                    // subdirectory; an empty dir setting stays in android.
                    if (!ftpClient.changeWorkingDirectory("android"))
                    {
                        errorString = ftpClient.getReplyString();
                        return false;
                    }

                    if (!TextUtils.isEmpty(Preferences.update.dir))
                    {
                        if (!ftpClient.changeWorkingDirectory(Preferences.update.dir))
                        {
                            errorString = ftpClient.getReplyString();
                            return false;
                        }
                    }

                    String filename = context.getString(R.string.apk_ver_file);
                    File destFile = new File(Dirs.getInstance().temp + filename);

                    // The local file is created or truncated before the transfer, and
                    // try-with-resources closes it before onPostExecute reads it.
                    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile)))
                    {
                        // ASCII type lets the transfer convert the line endings of the text
                        // version file.
                        ftpClient.setFileType(FTP.ASCII_FILE_TYPE);

                        if (!ftpClient.retrieveFile(filename, outputStream))
                        {
                            errorString = ftpClient.getReplyString();
                            return false;
                        }
                    }
                    ftpClient.logout();
                    ftpClient.disconnect();

                } catch (IOException e)
                {
                    errorString = e.getMessage();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // The dialog exists only when not silent, because onPreExecute creates it only in
                // that case.
                if (!silent) dialog.dismiss();

                if (ftpClient.isConnected())
                {
                    try
                    {
                        ftpClient.disconnect();
                    } catch (IOException ignored)
                    {
                    }
                }
                if (!result) listener.OnError(errorString);
                else
                {
                    try
                    {
                        // The version file is parsed as properties: a line VERSIONCODE=57 gives
                        // 57; a missing or non-numeric VERSIONCODE makes Long.valueOf throw
                        // NumberFormatException, which is reported through OnError. Missing
                        // VERSIONNAME or APKFILE pass null.
                        String verFileName = Dirs.getInstance().temp + context.getString(R.string.apk_ver_file);

                        long version_code = Long.valueOf(getProperty("VERSIONCODE", verFileName));
                        String version_name = getProperty("VERSIONNAME", verFileName);
                        String apkFile = getProperty("APKFILE", verFileName);

                        listener.OnSuccess(version_code, version_name, apkFile);

                    } catch (IOException | NumberFormatException e)
                    {
                        errorString = e.getMessage();
                        logger.error(e.toString());
                        listener.OnError(errorString);
                    }
                }

                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute()
            {
                if (!silent)
                {
                    dialog = new LoadingDialog(context);
                    dialog.setText(R.string.request_process);
                    dialog.show();
                }
                super.onPreExecute();
            }
        }

        CheckUpdateExecutor executor = new CheckUpdateExecutor(listener);
        executor.execute();
    }

    /**
     * apkFile names the remote file to fetch; a null or blank value falls back to the apk_file
     * resource name.
     */
    public void downloadUpdate(String apkFile)
    {
        class DownloadUpdateExecutor extends Executor
        {
            private LoadingDialog dialog;
            private String errorString = "";
            private String apkFile;

            public DownloadUpdateExecutor(String apkFile)
            {
                this.apkFile = apkFile;
            }

            @Override
            protected Boolean doInBackground()
            {
                try
                {
                    ftpClient.setControlEncoding("UTF-8");
                    ftpClient.setConnectTimeout(10000);
                    ftpClient.connect(Preferences.update.server, 21);
                    ftpClient.enterLocalPassiveMode();

                    if (!ftpClient.login(Preferences.update.userName, Preferences.update.pass))
                    {
                        errorString = ftpClient.getReplyString();
                        return false;
                    }

                    if (!ftpClient.changeWorkingDirectory("android"))
                    {
                        errorString = ftpClient.getReplyString();
                        return false;
                    }

                    if (!TextUtils.isEmpty(Preferences.update.dir))
                    {
                        if (!ftpClient.changeWorkingDirectory(Preferences.update.dir))
                        {
                            errorString = ftpClient.getReplyString();
                            return false;
                        }
                    }
                    String apkFileDefault = context.getString(R.string.apk_file);

                    // For apkFile app-57.apk the server file app-57.apk is fetched; for "" or "  "
                    // the default name is fetched.
                    String filename = (!StringUtils.isBlank(apkFile)) ? apkFile : apkFileDefault;

                    // Binary type keeps the APK bytes unchanged.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    // Whichever remote name is fetched, the local copy always takes the default
                    // name, which is the fixed path ApkInstaller.installApk reads.
                    File destFile = new File(Dirs.getInstance().update + apkFileDefault);
                    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile)))
                    {
                        if (!ftpClient.retrieveFile(filename, outputStream))
                        {
                            errorString = ftpClient.getReplyString();
                            return false;
                        }
                    }
                    ftpClient.logout();
                    ftpClient.disconnect();

                    try
                    {
                        // A copy also goes to the public Downloads folder, replacing any earlier
                        // file of the same name; if this copy fails, the task reports failure even
                        // though the update directory already holds the APK.
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        File outputFile = new File(path, apkFileDefault);

                        if (outputFile.exists()) outputFile.delete();

                        FileUtils.copyFile(destFile, outputFile);
                    } catch (Exception e)
                    {
                        errorString = e.getMessage();
                        return false;
                    }

                } catch (Exception e)
                {
                    errorString = e.getMessage();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // Unlike checkUpdate, this dialog is always created in onPreExecute, so dismissing
                // it is unconditional.
                dialog.dismiss();

                if (ftpClient.isConnected())
                {
                    try
                    {
                        ftpClient.disconnect();
                    } catch (IOException ignored)
                    {
                    }
                }

                // On failure the error text is shown under the check_update title; on success,
                // installation is passed as a callback to MainActivity.requestPackageInstalls, and
                // a new ApkInstaller is created inside it.
                if (!result)
                    DialogExtentions.error(context, R.string.check_update, errorString, null);
                else
                    MainActivity.getInstance().requestPackageInstalls(() -> new ApkInstaller(context).installApk());

                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute()
            {
                dialog = new LoadingDialog(context);
                dialog.setText("Загрузка обновления");
                dialog.show();
                super.onPreExecute();
            }
        }

        DownloadUpdateExecutor executor = new DownloadUpdateExecutor(apkFile);
        executor.execute();
    }

    /**
     * Получение записи из ini-файла.
     *
     * @param field            имя поля
     * @param versionInfoFile файл версии
     * @return возвращает значение
     * @throws IOException - возможная ошибка выполнения
     */
    public String getProperty(String field, String versionInfoFile) throws IOException
    {
        Properties properties = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(versionInfoFile);
             Reader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }

        return properties.getProperty(field);
    }

    /**
     * Zips the given files into one archive in the temp directory and stores it on the FTP server,
     * showing each stage in a TaskDialog.
     */
    public void uploadFiles(File[] files, String zipFileNameSuffix)
    {
        class MyTask extends TaskDialog
        {
            private String errorString = "";
            private File[] files;

            @Override
            protected Boolean doInBackground(Void... voids)
            {
                try
                {
                    newMessage("Подключение к FTP", true);
                    ftpClient.setControlEncoding("UTF-8");
                    ftpClient.setConnectTimeout(10000);

                    String host = StringUtils.remove(Preferences.update.server, "http://");
                    ftpClient.connect(host, 21);
                    ftpClient.enterLocalPassiveMode();

                    if (!ftpClient.login(Preferences.update.userName, Preferences.update.pass))
                    {
                        errorString = ftpClient.getReplyString();
                        return false;
                    }

                    if (!ftpClient.changeWorkingDirectory("android"))
                    {
                        errorString = ftpClient.getReplyString();
                        return false;
                    }

                    // Uploads go to android and then the optional logs directory, not to the
                    // update directory that the download paths use.
                    if (!StringUtils.isEmpty(Preferences.ftpLogsDir))
                    {
                        if (!ftpClient.changeWorkingDirectory(Preferences.ftpLogsDir))
                        {
                            errorString = ftpClient.getReplyString();
                            return false;
                        }
                    }

                    newMessage("Упаковка файлов", true);
                    Zip zip = new Zip();
                    // The archive name joins the device id, a 14-digit yyyyMMddHHmmss timestamp
                    // and the suffix; for suffix logs it ends in _logs.zip.
                    String zipFile = Dirs.getInstance().temp
                            + Helpers.getInstance().deviceHelper.DEVICE_ID + "_"
                            + DateExtentions.toString(new Date(), "yyyyMMddHHmmss")
                            + String.format("_%s.zip", zipFileNameSuffix);


                    List<String> pathsList = new LinkedList<>();

                    // Only the path strings of the files are passed to Zip.
                    Arrays.stream(this.files).forEach(i ->
                    {
                        pathsList.add(i.getPath());
                    });

                    zip.zip(pathsList.toArray(new String[0]), zipFile);

                    // Appends the compressed size reported through the zipEntry field, in readable
                    // units, as a small italic line under the packing message.
                    String size = new HtmlBuilder("- " + new FileExtentions().readableByteCount(zip.zipEntry.getCompressedSize(), true)).small().color("#303F9F").italic().toString();
                    appendMessage(size);

                    // The remote name is the archive's bare file name, without the temp directory.
                    String filename = FilenameUtils.getName(zipFile);
                    String htmlMessage = new HtmlBuilder("Отправка файла").newLine().add(new HtmlBuilder(filename).small().color("#303F9F").italic()).toString();

                    newMessage(htmlMessage, true);

                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                    File srcFile = new File(zipFile);
                    try (InputStream inputStream = new BufferedInputStream(new FileInputStream(srcFile)))
                    {
                        // When the server refuses the store, the session is logged out and
                        // disconnected before returning false.
                        if (!ftpClient.storeFile(filename, inputStream))
                        {
                            errorString = ftpClient.getReplyString();
                            ftpClient.logout();
                            ftpClient.disconnect();
                            return false;
                        }
                    }
                    ftpClient.logout();
                    ftpClient.disconnect();
                } catch (IOException e)
                {
                    errorString = e.getMessage();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (ftpClient.isConnected())
                {
                    try
                    {
                        ftpClient.disconnect();
                    } catch (IOException ignored)
                    {
                    }
                }

                // The dialog was made non-cancelable in onPreExecute for the transfer and is
                // released here before the result is shown.
                mDialog.setCancelable(true);

                if (!result) newMessageError(errorString);
                else newMessage(R.string.completed);

                super.onPostExecute(result);
            }

            /**
             * The title passed to TaskDialog is set again on mDialog in onPreExecute.
             */
            public MyTask(Context context, File[] files)
            {
                super(context, "Отправка файла");
                this.files = files;
            }

            @Override
            protected void onPreExecute()
            {
                mDialog.setTitle("Отправка файла");
                mDialog.setCancelable(false);
                super.onPreExecute();
            }
        }
        new MyTask(context, files).execute();
    }

    /**
     * Callbacks for checkUpdate, called from its onPostExecute after the version file has been
     * read.
     */
    public interface OnCheckUpdateListener
    {
        void OnSuccess(long version_code, String version_name, String apkFile);

        void OnError(String error);
    }
}
