/*
 * Moves exchange files over FTP using the server, credentials and directory in Preferences.obmen.
 * downloadDb fetches base.zip into the temp directory. uploadDocument stores a local file under a
 * .tmp name and then renames it to its final name. Both follow the same order: UTF-8 control
 * encoding, connect on port 21, passive mode, login, optional change of directory, binary mode,
 * transfer, logout and disconnect. Any refusal returns Result.Error with the server's last reply,
 * an IOException returns its text, and a finished transfer returns Result.Success.
 */
package by.evmetia.tsd.ui.obmen;

import android.content.Context;

import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Result;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpObmen {
    private Context mContext;

    public FtpObmen(Context context) {
        mContext = context;
    }

    public Result downloadDb() {
        Result result = new Result.Success();

        FTPClient ftpClient = new FTPClient();

        try {
            // Set before connecting so it applies to the control connection and to file names sent
            // over it.
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.connect(Preferences.obmen.ftpServer, 21);
            // Called after connect, because connecting puts the client back into active mode.
            ftpClient.enterLocalPassiveMode();

            // When login fails, the reply string is taken before disconnecting so the server's
            // reason is kept.
            boolean loggedIn = ftpClient.login(Preferences.obmen.ftpUserName, Preferences.obmen.ftpPass);

            if (!loggedIn) {
                Result.Error error = new Result.Error(ftpClient.getReplyString());
                ftpClient.disconnect();

                return error;
            }

            // StringUtils.isEmpty is true for null and "", so in both cases the files are read
            // from the login directory.
            if (!StringUtils.isEmpty(Preferences.obmen.ftpDir)) {

                boolean directoryExists = ftpClient.changeWorkingDirectory(Preferences.obmen.ftpDir);
                if (!directoryExists) {
                    Result.Error error = new Result.Error(ftpClient.getReplyString());
                    ftpClient.logout();
                    ftpClient.disconnect();
                    return error;
                }
            }

            // Binary mode keeps the zip bytes from being altered by ASCII line-ending conversion.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            String remoteFile = "base.zip";
            // The temp path and file name are joined without a separator.
            File downloadFile = new File(Dirs.getInstance().temp + "base.zip");

            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
            boolean success;
            // The local stream is closed in finally even when retrieveFile throws.
            try {
                success = ftpClient.retrieveFile(remoteFile, outputStream);
            } finally {
                outputStream.close();
            }

            // By this point the local base.zip has already been created or truncated, and it is
            // left as is on failure.
            if (!success) {
                Result.Error error = new Result.Error(ftpClient.getReplyString());
                ftpClient.logout();
                ftpClient.disconnect();
                return error;
            }

            ftpClient.logout();
            ftpClient.disconnect();

        } catch (IOException ex) {
            // Disconnect errors are swallowed so the original exception text is what gets
            // returned.
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ignored) {
                }
            }
            return new Result.Error(ex.toString());
        }

        return result;
    }

    public Result uploadDocument(String documentName) {
        Result result = new Result.Success();

        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.connect(Preferences.obmen.ftpServer, 21);
            ftpClient.enterLocalPassiveMode();

            boolean loggedIn = ftpClient.login(Preferences.obmen.ftpUserName, Preferences.obmen.ftpPass);

            if (!loggedIn) {
                Result.Error error = new Result.Error(ftpClient.getReplyString());
                ftpClient.disconnect();

                return error;
            }

            if (!StringUtils.isEmpty(Preferences.obmen.ftpDir)) {
                boolean directoryExists = ftpClient.changeWorkingDirectory(Preferences.obmen.ftpDir);
                if (!directoryExists) {
                    Result.Error error = new Result.Error(ftpClient.getReplyString());
                    ftpClient.logout();
                    ftpClient.disconnect();
                    return error;
                }
            }

            // A local "/tmp/document_1.json" is first stored as "document_1.tmp" and then renamed
            // to "document_1.json", so an interrupted upload leaves only the .tmp name on the
            // server.
            String remoteFile = FilenameUtils.getBaseName(documentName) + ".tmp";

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            File uploadFile = new File(documentName);

            InputStream inputStream = new BufferedInputStream(new FileInputStream(uploadFile));
            boolean success;
            try {
                success = ftpClient.storeFile(remoteFile, inputStream);
            } finally {
                inputStream.close();
            }

            if (!success) {
                Result.Error error = new Result.Error(ftpClient.getReplyString());
                ftpClient.logout();
                ftpClient.disconnect();
                return error;
            }

            // getName keeps the extension and drops the local directories.
            String remoteFileNew = FilenameUtils.getName(documentName);
            success = ftpClient.rename(remoteFile, remoteFileNew);

            if (!success) {
                Result.Error error = new Result.Error(ftpClient.getReplyString());
                ftpClient.logout();
                ftpClient.disconnect();
                return error;
            }

            ftpClient.logout();
            ftpClient.disconnect();

        } catch (IOException ex) {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ignored) {
                }
            }
            return new Result.Error(ex.toString());
        }

        return result;
    }
}
