/*
 * Moves data between the device's SQLite database and an exchange source, each direction running
 * as a TaskDialog background task that reports progress messages. downloadData obtains base.zip
 * either by streaming it from an lsFusion client or through downloadDatabase, unzips it, attaches
 * the extracted tsd.db as tempdb and rebuilds every DAO table from it. unloadDocument selects
 * closed documents, copies each one's header, details and scanned lots into its own SQLite file
 * through an attached tempDb, uploads that file and archives the document. Both directions attach
 * under a fixed alias on the shared main connection, so every exit path detaches it before
 * returning.
 */
package by.evmetia.tsd.ui.obmen;

import android.content.Context;
import android.content.Intent;

import by.brivenor.HtmlBuilder;
import by.brivenor.StopWatch;
import by.brivenor.extentions.FileExtentions;
import by.brivenor.extentions.TimeExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.AssortmentDao;
import by.evmetia.tsd.data.database.dao.BaseDao;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.CategoryDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.LotDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.UnitLoadDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Result;
import by.evmetia.tsd.global.Zip;
import by.evmetia.tsd.ui.global.dialogs.TaskDialog;
import by.evmetia.tsd.ui.obmen.lsfusion.Client;
import by.evmetia.tsd.ui.obmen.lsfusion.LsfObmen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

public class ObmenSQLite extends Obmen {

    public ObmenSQLite(Context context) {
        super(context);
    }

    @Override
    public boolean downloadData(Intent data) {
        // A failed check in the base class ends the call before any dialog is shown. Once the task
        // starts, the outcome is reported only through the dialog, because the method itself
        // returns false at its end.
        if (!super.downloadData(null)) {
            return false;
        }
        new TaskDialog(context, R.string.download_data) {
            // Takes the client's error code when the base request fails.
            int error = 0;

            @Override
            protected void onPreExecute() {
                mDialog.setTitle(R.string.download_data);
                mDialog.setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                StopWatch sw = new StopWatch();
                sw.start();
                StopWatch sw2 = new StopWatch();
                sw2.start();

                String baseName = "base.zip";
                boolean allBatches = false;

                // The "batch" extra decides whether the batch table is filled from the archive or
                // left empty after being recreated.
                if (data != null && data.getBooleanExtra("batch", false)) {
                    allBatches = true;
                }

                // The "online" extra streams the archive from the lsFusion client; without it,
                // downloadDatabase is expected to leave base.zip in the temp directory.
                if (data != null && data.getBooleanExtra("online", false)) {

                    sw2.reset();
                    newMessage(R.string.request_data, true);

                    LsfObmen obmen = new LsfObmen(ObmenSQLite.this.context);
                    Client client = obmen.newClient();
                    // Used as an out parameter: reqBase stores the archive's byte length in the
                    // single slot, and it is read back below as a Long.
                    Object[] len = new Object[1];

                    if (!obmen.reqBase(client, len, allBatches)) {
                        client.closeConnection();
                        error = client.error();
                        newMessageError(obmen.errorString);
                        return false;
                    }
                    appendMessage(new HtmlBuilder(String.format(" - %s", TimeExtentions.readableElapsed(sw2.getElapsedTimeMillis()))).small().color("#303F9F").toString());
                    sw2.reset();

                    newMessage(R.string.file_reading, true);

                    long size = (Long) len[0];
                    long fileSize = 0;
                    String f = Dirs.getInstance().temp + baseName;

                    FileOutputStream output = null;
                    try {
                        // Passing false truncates any base.zip left in temp by an earlier run.
                        output = new FileOutputStream(f, false);
                        StopWatch sw1 = new StopWatch();
                        sw1.start();

                        InputStream input = client.socket().getInputStream();
                        byte[] buff = new byte[1024];

                        // The loop ends only when the bytes written equal the size announced by
                        // reqBase. For example, 10240 bytes take ten full 1024-byte reads. The
                        // 6-second timer restarts after every successful read, so the download
                        // aborts only when no data arrives for 6 seconds.
                        while (output.getChannel().size() != size) {
                            if (sw1.getElapsedTimeMillis() > 6000) {
                                client.closeConnection();
                                output.close();
                                newMessageError(R.string.timeout);
                                return false;
                            }
                            int len2 = input.read(buff, 0, buff.length);

                            if (len2 > 0) {
                                sw1.reset();
                                output.write(buff, 0, len2);
                                fileSize += len2;
                                // Percent done for the dialog. For example, 512 bytes of 2048
                                // gives 512*100/2048 = 25. When size is 0 the loop never runs, so
                                // this division is not reached.
                                int per = (int) (fileSize * 100 / size);
                                setProgress(per);
                            } else {
                                // A read of 0 or -1 bytes sleeps 10 ms and retries. A closed
                                // stream therefore ends the loop only through the timeout check.
                                Thread.sleep(10);
                            }
                        }
                        output.close();
                        client.closeConnection();

                    } catch (IOException | InterruptedException e) {
                        client.closeConnection();
                        IOUtils.closeQuietly(output);
                        newMessageError(e.toString());
                        return false;
                    }
                    appendMessage(new HtmlBuilder(String.format(" - %s", TimeExtentions.readableElapsed(sw2.getElapsedTimeMillis()))).small().color("#303F9F").toString());

                } else {

                    newMessage(ObmenSQLite.this.context.getString(R.string.file_copy) + " \"" + baseName + "\"", true);

                    Result result = downloadDatabase();
                    if (result.hasError()) {
                        ObmenSQLite.this.logger.error(result.toString());
                        newMessageError(result.toString());
                        return false;
                    }
                }

                // Both the online and the copy paths are expected to leave the archive at the same
                // temp path.
                File file = new File(Dirs.getInstance().temp + baseName);
                if (!file.exists()) {
                    newMessageError(R.string.file_not_found);
                    return false;

                } else if (file.exists()) {
                    sw2.reset();
                    newMessage(R.string.file_unpacking, true);

                    Zip zip = new Zip();
                    // On failure, the Zip helper's errorString is shown and the task stops. The
                    // import below looks for tsd.db in the temp directory.
                    if (!zip.unZip(Dirs.getInstance().temp + baseName, Dirs.getInstance().temp, Dirs.getInstance().files)) {
                        newMessageError(zip.errorString);
                        return false;
                    }
                    appendMessage(new HtmlBuilder(String.format(" - %s", TimeExtentions.readableElapsed(sw2.getElapsedTimeMillis()))).small().color("#303F9F").toString());

                    String dbFileName = Dirs.getInstance().temp + "tsd.db";
                    File dbFile = new File(dbFileName);
                    // When the archive holds no tsd.db, the import is skipped and the task still
                    // reports completion and returns true.
                    if (dbFile.exists()) {
                        sw2.reset();
                        newMessage(R.string.import_data, true);

                        SQLiteDatabase db = DB.getInstance().getDatabase();
                        try {

                            ObmenSQLite.this.logger.info("attach database");
                            // The temp path is concatenated into the statement text. The tempdb
                            // alias stays attached on the shared connection until one of the
                            // detach calls below runs.
                            db.execSQL("attach database '" + Dirs.getInstance().temp + "tsd.db' as 'tempdb'");

                            // Tables are rebuilt in the order of this list.
                            List<BaseDao> daoList = new ArrayList<>();
                            daoList.add(new GoodsDao());
                            daoList.add(new BatchDao());
                            daoList.add(new AssortmentDao());
                            daoList.add(new OrderDao());
                            daoList.add(new AnaDao());
                            daoList.add(new VanDao());
                            daoList.add(new VopDao());
                            daoList.add(new LotDao());
                            daoList.add(new CategoryDao());
                            daoList.add(new UnitLoadDao());

                            long countBatches = -1;

                            for (BaseDao dao : daoList) {
                                ObmenSQLite.this.logger.info(String.format("drop table %s", dao.tableName()));
                                // Each table is dropped and recreated before its import. A table
                                // whose import is skipped or missing from the archive therefore
                                // ends up empty rather than keeping its old rows.
                                dao.dropTable();
                                dao.createTable();

                                // batches are imported only when requested
                                if (dao instanceof BatchDao && !allBatches) continue;

                                try {
                                    ObmenSQLite.this.logger.info(String.format("import table %s", dao.tableName()));
                                    // Copies all rows from the same-named table in tempdb. The
                                    // returned value is logged as the change count and, for
                                    // batches, kept for the final message.
                                    long rowId = DB.getInstance().inserFromAttachedDatabase(String.format("main.%s", dao.tableName()), String.format("tempdb.%s", dao.tableName()));
                                    ObmenSQLite.this.logger.info(String.format("changes: %d", rowId));

                                    if (dao instanceof BatchDao) {
                                        countBatches = rowId;
                                    }
                                } catch (SQLException e) {
                                    // A "no such table" error means the archive lacks this table,
                                    // so it stays empty and the loop moves on. An exception with a
                                    // null message is passed over the same way. Any other error
                                    // detaches tempdb and aborts the task.
                                    if (e.getMessage() != null && !e.getMessage().contains("no such table")) {
                                        db.execSQL("detach database 'tempdb'");
                                        newMessageError(e.toString());
                                        return false;
                                    }
                                }
                            }

                            ObmenSQLite.this.logger.info("detach database");
                            db.execSQL("detach database 'tempdb'");

                            // -1 marks that batches were not imported, so the batch count is shown
                            // only when the batch table was actually filled.
                            if (countBatches > -1) {
                                newMessage(String.format("<font color=red>Импортировано ПАРТИЙ: %s</font>", countBatches));
                            }

                        } catch (SQLException e) {
                            // The failure may have happened before the attach or after the detach,
                            // so a second detach error is ignored.
                            try {
                                db.execSQL("detach database 'tempdb'");
                            } catch (SQLException ignored) {
                            }
                            // The task does not return here. It goes on to print the timing and
                            // the completion message and returns true.
                            newMessageError(e.toString());
                        }
                        appendMessage(new HtmlBuilder(String.format(" - %s", TimeExtentions.readableElapsed(sw2.getElapsedTimeMillis()))).small().color("#303F9F").toString());
                    }
                }

                // Reports the total time measured by sw since the task started.
                newMessage(new HtmlBuilder(String.format("Завершено! - %s", TimeExtentions.readableElapsed(sw.getElapsedTimeMillis()))).small().color("#303F9F").toString());

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mDialog.setCancelable(true);
                super.onPostExecute(aBoolean);
            }
        }.execute();

        return false;
    }

    @Override
    public void unloadDocument(Long documentId) {

        class MyTask extends TaskDialog {

            public MyTask(Context context) {
                super(context, R.string.unload_data);
            }

            @Override
            protected void onPreExecute() {
                mDialog.setTitle(R.string.unload_data);
                newMessage(R.string.unload_documents);
                mDialog.setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                // Uploading needs the exchange directory from preferences, so an empty or blank
                // value stops the task before any file is written.
                if (Preferences.obmen.dir.trim().isEmpty()) {
                    newMessageError(R.string.exchange_directory_not_set);
                    return false;
                }

                FileExtentions fe = new FileExtentions();
                // Clears temp so that only the document files built in this run are present there.
                fe.cleanDirectoryRecursive(Dirs.getInstance().temp);

                SQLiteDatabase db = DB.getInstance().getDatabase();
                // With a documentId, only that document is selected, provided it is closed,
                // whatever its processed flag. Without one, every closed document with processed=0
                // is selected. The left join keeps documents that have no matching vop row, and
                // for those rvop reads as empty.
                SQLiteCursor cursor = (SQLiteCursor) db.rawQuery("select dok.*, vop.rvop, vop.flags from dok left join vop on dok.vop=vop.vop where " +
                                "dok.closed=1" + (documentId != null ? String.format(" and dok._id=%d", documentId) : " and dok.processed=0"),
                        null);

                int count = 0;

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong("_id");
                        // Documents with no details are neither uploaded, archived nor counted.
                        int detailsCount = new DocumentDao().getEntityById_2(id).detailsCount;

                        if (detailsCount != 0) {

                            String dv = cursor.getString("dv", "");
                            String num = cursor.getString("num", "");
                            String rvop = cursor.getString("rvop", "");
                            // When the operation has no rvop, the document's own vop code is used
                            // in the file name and in the exported header.
                            if (rvop.isEmpty()) rvop = cursor.getString("vop", "");

                            String date;

                            try {
                                // dv is read as "yyyy-MM-dd HH:mm:ss" text and reformatted as the
                                // 12-digit yyMMddHHmmss stamp used in the file name.
                                Date result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(dv);
                                date = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(result);

                            } catch (ParseException e) {
                                cursor.close();
                                newMessageError(e.toString());
                                return false;
                            }

                            // The name is built from the reformatted date, the operation code, the
                            // document number and the prefix from getDocumentPrefix.
                            String fileName = String.format("dok_%s_%s_%s_%s.db", date, rvop, num, getDocumentPrefix());
                            // Removes backslash, slash, colon, asterisk, question mark, quote,
                            // angle brackets, pipe, plus, percent, exclamation mark, at sign and
                            // space, so that number or prefix text cannot break the file name.
                            fileName = fileName.replaceAll("[\\\\/:*?\"<>|\\+%!@ ]", "");
                            String path = String.format("%s%s", Dirs.getInstance().temp, fileName);

                            // A separate DB instance creates the output tables in the new file. It
                            // is closed again before that file is attached to the main connection.
                            DB db1 = new DB(ObmenSQLite.this.context);
                            db1.open(path);
                            Result result = db1.createTableOut();
                            if (result.hasError()) {
                                cursor.close();
                                db1.close();
                                newMessageError(result.toString());
                                return false;
                            }
                            db1.close();

                            try {
                                // The path is bound as a parameter, so quotes in it cannot break
                                // the ATTACH statement.
                                db.execSQL("ATTACH DATABASE ? AS 'tempDb';", new Object[]{path});

                                // The statements copy the header, then its details (with the local
                                // _id exported as id), then the lots scanned for this document,
                                // all selected by the same document id.
                                db.execSQL(String.format("INSERT INTO tempDb.dok (dv,num,vop,ana1,ana2,ana3,prim) SELECT dv,num,vop,ana1,ana2,ana3,prim FROM main.dok WHERE _id=%s", id));
                                db.execSQL(String.format("INSERT INTO tempDb.pos (id, dv,npp,barcode,quant,price,comment,date1,date2,field1,field2,field3,ana1,ana2,image) " +
                                        "SELECT _id, dv,npp,barcode,quant,price,comment,date1,date2,field1,field2,field3,ana1,ana2,image FROM main.pos WHERE iddok=%s", id));

                                db.execSQL(String.format(Locale.ROOT, "INSERT INTO tempDb.lots (idlot, iddetail) SELECT idlot, iddetail FROM main.scannedlot WHERE iddocument=%d", id));

                                // The copied header keeps the local vop until this statement
                                // overwrites it with the value chosen above.
                                db.execSQL("UPDATE tempDb.dok SET vop=?", new Object[]{rvop});

                                // The file is detached before uploadDocument runs, so the upload
                                // gets a file that is no longer held by the main connection.
                                db.execSQL("DETACH DATABASE 'tempDb'");

                                // A failed upload stops the task. Documents processed earlier in
                                // this run stay uploaded and archived.
                                result = uploadDocument(fileName);
                                if (result.hasError()) {
                                    cursor.close();
                                    newMessageError(result.toString());
                                    return false;
                                }

                            } catch (SQLiteException e) {
                                try {
                                    db.execSQL("DETACH DATABASE 'tempDb'");
                                } catch (SQLiteException ignored) {
                                }
                                cursor.close();
                                newMessageError(e.toString());
                                return false;
                            }

                            try {
                                // A document is archived only after its file was uploaded, and it
                                // is counted only when archiving succeeds.
                                new DocumentDao().archiveDocument(id);
                                count++;
                            } catch (SQLiteException e) {
                                cursor.close();
                                newMessageError(e.toString());
                                return false;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                newMessage(String.format("Выгружено документов: %d", count));
                newMessage(R.string.completed);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mDialog.setCancelable(true);
                // Refreshes the document list so that archived documents are reflected after the
                // task ends, whether it succeeded or not.
                ObmenSQLite.this.updateDocumentsList();
                super.onPostExecute(aBoolean);
            }
        }
        new MyTask(context).execute();
    }
}
