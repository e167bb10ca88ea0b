/*
 * Installs the application update through the platform PackageInstaller and reacts to the outcome.
 * installApk streams the APK from the update directory into an install session and commits it with
 * an IntentSender that broadcasts a private action back to this app. The receiver registered in
 * the constructor handles that broadcast. It logs the result, opens the system confirmation screen
 * when the user must act, and on failure shows a toast and opens the Download folder. The
 * constructor has to run before a commit so that the receiver is registered when the result
 * arrives.
 */
package by.evmetia.tsd.appupdate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import by.evmetia.tsd.R;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class ApkInstaller {

    /**
     * Both the PendingIntent built in createIntentSender and the receiver's filter use this
     * action, and they must match for install results to be delivered.
     */
    private static final String ACTION_INSTALL_COMPLETE = "evmetia.bcs.INSTALL_COMPLETE";
    private Context context;
    org.apache.log4j.Logger logger = Logger.getLogger(getClass());

    /**
     * Контрукктор класса.
     *
     * @param context контекст приложения
     */
    public ApkInstaller(Context context)
    {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_INSTALL_COMPLETE);
        // Android 13 and later require an export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps, while the result still
        // arrives because the PendingIntent is sent as this app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            context.registerReceiver(mIntentReceiver, intentFilter);
        }
    }

    /**
     * Создание PendingIntent.
     *
     * @param context    контекст приложения
     * @param sessionInt идентификатор сессии
     * @return pendingIntent
     */
    private static IntentSender createIntentSender(final Context context, final int sessionInt)
    {
        int fl;
        // From Android 12 a PendingIntent must declare its mutability; it is mutable because
        // PackageInstaller adds the status extras when it fires it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else
        {
            fl = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent broadcastIntent = new Intent(ACTION_INSTALL_COMPLETE);
        // Setting the package makes the broadcast explicit, so only this app's receiver gets it.
        broadcastIntent.setPackage(context.getPackageName());
        // The session id is the request code, so each session gets its own PendingIntent; with
        // FLAG_UPDATE_CURRENT, a reused id replaces the extras of the existing one.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, sessionInt, broadcastIntent, fl);
        return pendingIntent.getIntentSender();
    }

    /**
     * Приемник результатов установки приложения.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {

            if (ACTION_INSTALL_COMPLETE.equals(intent.getAction()))
            {
                Bundle b = intent.getExtras();
                if (b != null)
                {
                    // Every extra is written to the log, at error level, before the status is
                    // read.
                    Set<String> keys = b.keySet();

                    for (String key : keys)
                    {
                        logger.error(key + " : " + ((b.get(key) != null) ? b.get(key) : "NULL"));
                    }
                }
                // A missing status defaults to STATUS_FAILURE, so such an intent takes the failure
                // branch.
                int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.info(String.format("PackageInstallerCallback: result=%s, message=%s, packageName=%s", result, message, packageName));

                switch (result)
                {
                    case PackageInstaller.STATUS_SUCCESS:
                        logger.info(String.format("Package %s installation complete", packageName));
                        break;
                    // EXTRA_INTENT holds the system screen that asks the user to confirm; once the
                    // user answers, the final status arrives as another broadcast to this
                    // receiver.
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        context.startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
                        break;
                    // Every other status is shown to the user, and the Download folder is opened,
                    // where downloadUpdate also leaves a copy of the APK.
                    default:
                        logger.error("Package installation failed");
                        Toast.makeText(context, String.format("Package installation failed.\nResult: %d, Message: %s", result, message), Toast.LENGTH_LONG).show();
                        openDownloadFiles();
                }
            }
        }
    };

    /**
     * Works only on Android 11 and later: it opens a fixed files activity at the Download folder
     * of primary storage, and if the activity cannot be started the exception is only logged.
     */
    private void openDownloadFiles()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            try
            {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.google.android.documentsui", "com.android.documentsui.files.FilesActivity"));
                intent.setData(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload"));
                context.startActivity(intent);
            } catch (Exception e)
            {
                logger.error(e.getMessage());
            }
        }
    }

    public void installApk()
    {
        InputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        boolean committed = false;
        try
        {
            // Reads the path that downloadUpdate writes to: the update directory plus the apk_file
            // resource name.
            String fileName = context.getString(R.string.apk_file);
            File inputPath = new File(Dirs.getInstance().update + fileName);
            in = new FileInputStream(inputPath);

            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                // On Android 12 and later this lets the update proceed without a prompt when the
                // platform allows it; otherwise the result comes back as
                // STATUS_PENDING_USER_ACTION.
                sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            // Ties the session to this app's own package name.
            sessionParams.setAppPackageName(context.getPackageName());
            int sessionId = packageInstaller.createSession(sessionParams);

            session = packageInstaller.openSession(sessionId);
            // Offset 0 and length -1 open one entry named BCS whose size is not known in advance;
            // the loop copies the file into it in 64 KiB chunks.
            out = session.openWrite("BCS", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, c);
            }
            // fsync flushes the written bytes to storage first; the streams are then closed here,
            // and not only in finally, because a session cannot be committed while its write
            // streams are still open.
            session.fsync(out);
            in.close();
            out.close();

            // The commit hands the session to the system; the outcome arrives later at
            // mIntentReceiver, not as a return value.
            session.commit(createIntentSender(context, sessionId));
            // This is set only after commit returns, which tells the finally block whether to
            // abandon the session.
            committed = true;
        } catch (Exception e)
        {
            logger.error(e.toString());
            // Any failure, such as a missing APK file, is logged and shown in an error dialog
            // titled warning.
            DialogExtentions.error(context, R.string.warning, e.toString(), null);
        } finally
        {
            closeQuietly(in);
            closeQuietly(out);
            // A session that was created but never committed is abandoned so that it leaves no
            // staged data; closing streams a second time here has no effect.
            if (session != null && !committed)
            {
                try
                {
                    session.abandon();
                } catch (Exception e)
                {
                    logger.error(e.toString());
                }
            }
            closeQuietly(session);
        }
    }

    /**
     * Closes a non-null resource and logs any error instead of throwing it.
     */
    private void closeQuietly(Closeable c)
    {
        if (c == null)
        {
            return;
        }
        try
        {
            c.close();
        } catch (Exception e)
        {
            logger.error(e.toString());
        }
    }
}
