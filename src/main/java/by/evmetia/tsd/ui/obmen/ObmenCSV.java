/*
 * Moves data between the device database and an exchange point through semicolon-separated CSV
 * files, with each job run as a TaskDialog background task that reports progress through
 * newMessage and newMessageError. Import downloads base.zip, unpacks it, then reads tsd.csv record
 * by record, rebuilding a table each time the record type changes and inserting rows inside one
 * transaction. Export picks closed documents, writes each one with its positions to its own CSV
 * file in the temp directory, uploads it and then archives the document. Both jobs share the
 * single database handle taken from DB when the object is built.
 */
package by.evmetia.tsd.ui.obmen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.AbstractCursor;
import android.text.TextUtils;

import by.brivenor.extentions.FileExtentions;
import by.brivenor.extentions.StringExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.AssortmentDao;
import by.evmetia.tsd.data.database.dao.BaseDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Zip;
import by.evmetia.tsd.ui.global.dialogs.TaskDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

public class ObmenCSV extends Obmen {
    /**
     * Handle from the DB singleton, shared by the import, the flags evaluation and the export
     * queries, so all of them see the same transaction state.
     */
    private SQLiteDatabase mDatabase;

    public ObmenCSV(Context context) {
        super(context);
        this.mDatabase = DB.getInstance(context).getDatabase();
    }

    /**
     * Constant names are lowercase so that name() can be used directly as the target table name in
     * insertWithOnConflict; UNKNOWN marks record types that are skipped.
     */
    private enum Table {
        UNKNOWN, goods, vop, van, ana, assort, zayavki
    }

    /**
     * Empty and missing columns both yield def, so the zayavki min/max fields end up NULL instead
     * of zero; for a record of 8 fields, index 8 is missing and def is returned without parsing.
     */
    private Double getCsvRecordDouble(CSVRecord rec, int n, Double def) {
        String str = getCsvRecordString(rec, n, null);
        if (!StringUtils.isEmpty(str)) {
            return StringExtentionsKt.parseDouble(str);
        }
        return def;
    }

    private String getCsvRecordString(CSVRecord rec, int n, String def) {
        // Short records are tolerated: with 3 fields, asking for index 3 fails this size check and
        // returns def instead of throwing.
        if (rec.size() > n) {
            return rec.get(n);
        }
        return def;
    }

    @Override
    public boolean downloadData(Intent intent) {

        // The import is not started at all when the base class check fails.
        if (!super.downloadData(null)) return false;

        // The task runs asynchronously; this method returns false right after starting it, so the
        // import outcome reaches the user only through the dialog messages.
        new TaskDialog(context, R.string.download_data) {
            @Override
            protected void onPreExecute() {
                mDialog.setTitle(R.string.download_data);
                // The dialog cannot be dismissed while the task runs and becomes cancelable again
                // in onPostExecute.
                mDialog.setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mDialog.setCancelable(true);
                super.onPostExecute(aBoolean);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                newMessage(context.getString(R.string.file_copy) + " \"base.zip\"", true);
                by.evmetia.tsd.global.Result result;

                // A failed download ends the task before any unpacking or table changes.
                if ((result = downloadDatabase()).hasError()) {

                    newMessageError(result.toString());
                    return false;
                }

                // Распаковка архива
                String archiveName = Dirs.getInstance().temp + "base.zip";
                File file = new File(archiveName);
                // Checked separately because the download step reporting no error does not by
                // itself guarantee the archive is in the temp directory.
                if (!file.exists()) {
                    newMessageError(context.getString(R.string.file_not_found));
                    return false;
                }

                newMessage(context.getString(R.string.file_unpacking), true);
                Zip zip = new Zip();
                if (!zip.unZip(archiveName, Dirs.getInstance().temp, Dirs.getInstance().files)) {
                    newMessageError(zip.errorString);
                    return false;
                }

                FileReader fileReader = null;
                try {
                    newMessage(context.getString(R.string.import_data), true);

                    // tsd.csv is expected in the temp directory after unpacking; a missing file
                    // throws from FileReader and is reported by the catch below.
                    String filename = Dirs.getInstance().temp + "tsd.csv";
                    fileReader = new FileReader(filename);
                    // Starts from the default CSV format, so double-quote quoting still applies,
                    // and changes only the delimiter to a semicolon.
                    CSVFormat.Builder fb = CSVFormat.Builder.create(CSVFormat.DEFAULT);
                    fb.setDelimiter(';');

                    CSVParser parser = new CSVParser(fileReader, fb.build());
                    // All table rebuilds and inserts happen in this one transaction; if anything
                    // throws before setTransactionSuccessful, the finally block ends it and the
                    // changes are rolled back.
                    mDatabase.beginTransaction();

                    // One ContentValues instance is reused for every row and cleared before each
                    // fill.
                    ContentValues cv = new ContentValues();

                    Table lastTable = Table.UNKNOWN;
                    for (CSVRecord rec : parser) {
                        // The first column is the record type; upper-casing makes lowercase type
                        // letters such as "g" count as goods records.
                        String rectype = rec.get(0).toUpperCase(Locale.getDefault());

                        Table curTable = Table.UNKNOWN;
                        switch (rectype) {
                            case "Z":
                                curTable = Table.zayavki;
                                break;
                            case "O":
                                curTable = Table.vop;
                                break;
                            case "G":
                                curTable = Table.goods;
                                break;
                            case "N":
                                curTable = Table.van;
                                break;
                            case "A":
                                curTable = Table.ana;
                                break;
                            case "S":
                                curTable = Table.assort;
                                break;
                        }

                        // Records with an unrecognised type letter are skipped without ending the
                        // current table.
                        if (curTable == Table.UNKNOWN) continue;

                        // A table is dropped and recreated only when the type differs from the
                        // previous record, so records of one type must be contiguous: a G block,
                        // then O, then G again would drop the goods table a second time and lose
                        // the first block.
                        if (lastTable != curTable) {

                            BaseDao dao = null;
                            String msg = "";

                            switch (curTable) {
                                case vop:
                                    dao = new VopDao();
                                    msg = "Импорт видов операций";
                                    break;
                                case van:
                                    dao = new VanDao();
                                    msg = "Импорт видов аналитик";
                                    break;
                                case goods:
                                    dao = new GoodsDao();
                                    msg = "Импорт товаров";
                                    break;
                                case zayavki:
                                    dao = new OrderDao();
                                    msg = "Импорт заявок";
                                    break;
                                case ana:
                                    dao = new AnaDao();
                                    msg = "Импорт аналитик";
                                    break;
                                case assort:
                                    dao = new AssortmentDao();
                                    msg = "Импорт ассортимента";
                                    break;
                            }

                            if (dao == null) continue;

                            newMessage(msg, true);

                            // Each import fully replaces the table, so rows not in the file
                            // disappear; a failed createTable returns false and the finally block
                            // rolls the transaction back.
                            dao.dropTable();
                            DB.ExecResult res = dao.createTable();
                            if (!res.result) {
                                newMessageError(res.errorMessage);
                                return false;
                            }

                            // Set only after the table is ready, so the insert below always
                            // targets a table created during this import.
                            lastTable = curTable;
                        }

                        // Clearing prevents columns from the previous table's record from leaking
                        // into this insert.
                        cv.clear();
                        switch (lastTable) {
                            case vop:
                                // Column positions are fixed per type: index 0 is the type letter,
                                // and fields from index 1 onward map to table columns in order.
                                cv.put("vop", getCsvRecordString(rec, 1, ""));
                                cv.put("rvop", getCsvRecordString(rec, 2, ""));
                                cv.put("naim", getCsvRecordString(rec, 3, ""));
                                cv.put("van1", getCsvRecordString(rec, 4, ""));
                                cv.put("van2", getCsvRecordString(rec, 5, ""));
                                cv.put("van3", getCsvRecordString(rec, 6, ""));

                                // the flags column holds an SQL expression that is evaluated here
                                AbstractCursor cursor = mDatabase.rawQuery("select " + getCsvRecordString(rec, 7, "0"), null);
                                // Flags default to 0 when the query yields no row; a missing
                                // column 7 becomes the expression 0.
                                long flags = 0;
                                if (cursor != null && cursor.moveToFirst())
                                    flags = cursor.getLong(0);
                                // Closed right away because one cursor is opened for every vop
                                // record.
                                if (cursor != null) cursor.close();

                                cv.put("flags", flags);
                                break;
                            case van:
                                cv.put("van", getCsvRecordString(rec, 1, ""));
                                cv.put("naim", getCsvRecordString(rec, 2, ""));
                                break;
                            case ana:
                                cv.put("ana", getCsvRecordString(rec, 1, ""));
                                cv.put("naim", getCsvRecordString(rec, 2, ""));
                                cv.put("fld1", getCsvRecordString(rec, 3, ""));
                                cv.put("fld2", getCsvRecordString(rec, 4, ""));
                                cv.put("fld3", getCsvRecordString(rec, 5, ""));
                                break;
                            case goods:
                                cv.put("barcode", getCsvRecordString(rec, 1, ""));
                                cv.put("naim", getCsvRecordString(rec, 2, ""));
                                // Price and quantity fall back to 0.0 when missing or empty,
                                // unlike the nullable limits in zayavki.
                                cv.put("price", getCsvRecordDouble(rec, 3, 0.0));
                                cv.put("quant", getCsvRecordDouble(rec, 4, 0.0));
                                cv.put("fld1", getCsvRecordString(rec, 5, ""));
                                cv.put("fld2", getCsvRecordString(rec, 6, ""));
                                cv.put("fld3", getCsvRecordString(rec, 7, ""));
                                cv.put("fld4", getCsvRecordString(rec, 8, ""));
                                cv.put("fld5", getCsvRecordString(rec, 9, ""));
                                cv.put("image", getCsvRecordString(rec, 10, ""));
                                break;
                            case assort:
                                cv.put("post", getCsvRecordString(rec, 1, ""));
                                cv.put("barcode", getCsvRecordString(rec, 2, ""));
                                break;
                            case zayavki:
                                cv.put("dv", getCsvRecordString(rec, 1, ""));
                                cv.put("num", getCsvRecordString(rec, 2, ""));
                                cv.put("post", getCsvRecordString(rec, 3, ""));
                                cv.put("barcode", getCsvRecordString(rec, 4, ""));
                                cv.put("quant", getCsvRecordDouble(rec, 5, 0.0));
                                cv.put("price", getCsvRecordDouble(rec, 6, 0.0));
                                cv.put("minquant", getCsvRecordDouble(rec, 7, null));
                                cv.put("maxquant", getCsvRecordDouble(rec, 8, null));
                                cv.put("minprice", getCsvRecordDouble(rec, 9, null));
                                cv.put("maxprice", getCsvRecordDouble(rec, 10, null));
                                break;
                        }
                        // CONFLICT_REPLACE means a later record with the same key overwrites an
                        // earlier one rather than failing the import.
                        mDatabase.insertWithOnConflict(lastTable.name(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                    mDatabase.setTransactionSuccessful();
                    // The transaction must be finished before VACUUM, which SQLite does not allow
                    // inside a transaction.
                    mDatabase.endTransaction();

                    newMessage("Сжатие БД", true);
                    mDatabase.execSQL("vacuum");

                } catch (Exception e) {
                    // Any exception, including parse errors from the CSV reader, ends the task
                    // with false after reporting its text.
                    newMessageError(e.toString());
                    return false;
                } finally {
                    // Only still true when an exception or early return skipped the commit, in
                    // which case this ends the transaction without setTransactionSuccessful and
                    // rolls it back.
                    if (mDatabase.inTransaction()) mDatabase.endTransaction();
                    // Closes the reader on every path, including when it was never opened and is
                    // still null.
                    IOUtils.closeQuietly(fileReader);
                }

                newMessage(R.string.completed);
                return true;
            }
        }.execute();
        return false;
    }

    @Override
    public void unloadDocument(final Long idDokument) {
        new TaskDialog(context, R.string.unload_data) {
            @Override
            protected void onPreExecute() {
                mDialog.setTitle(R.string.unload_data);
                newMessage(R.string.unload_documents);
                mDialog.setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                mDialog.setCancelable(true);
                // The document list is refreshed whether or not the export succeeded, since some
                // documents may already be archived before a failure.
                updateDocumentsList();
                super.onPostExecute(aBoolean);
            }

            // Основной код
            @Override
            protected Boolean doInBackground(Void... voids) {
                Preferences.Obmen obmen = Preferences.obmen;
                // Export needs either FTP mode or a non-blank exchange directory; whitespace alone
                // counts as unset.
                if (!obmen.ftp && obmen.dir.trim().isEmpty()) {
                    newMessageError(R.string.exchange_directory_not_set);
                    return false;
                }

                // Emptying the temp directory first keeps earlier files from mixing with the files
                // written below.
                new FileExtentions().cleanDirectoryRecursive(Dirs.getInstance().temp);

                // The left join keeps documents whose vop has no match, in which case rvop is
                // empty and the raw dok.vop is used instead.
                String str = "select dok.*, vop.rvop, vop.flags from dok left join vop on dok.vop=vop.vop where dok.closed=1";
                // With an id, that single closed document is exported whether processed or not;
                // without one, all closed and unprocessed documents are exported.
                if (idDokument != null) {
                    str += String.format(" and dok._id=%d", idDokument);
                } else {
                    str += " and dok.processed=0";
                }

                SQLiteCursor cursor;
                try {
                    cursor = mDatabase.rawQuery(str, null);
                } catch (SQLException ex) {
                    newMessageError(ex.getMessage());
                    return false;
                }

                int cnt = 0;
                List<String> list = new ArrayList<>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {

                        String strIdDok =  cursor.getString("_id", "");
                        String dv =  cursor.getString("dv", "");
                        String num =  cursor.getString("num", "");
                        String vop =  cursor.getString("rvop", "");
                        if (vop.isEmpty()) {
                            vop = cursor.getString("vop", "");
                        }
                        String ana1 =  cursor.getString("ana1", "");
                        String ana2 =  cursor.getString("ana2", "");
                        String ana3 =  cursor.getString("ana3", "");
                        String prim =  cursor.getString("prim", "");

                        // Преобразование даты
                        Date date;
                        try {
                            // The stored timestamp in yyyy-MM-dd HH:mm:ss form becomes a 12-digit
                            // yyMMddHHmmss string used both in the file name and in the D line; a
                            // value that does not parse aborts the whole export.
                            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(dv);
                            SimpleDateFormat formatForDateNow = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                            dv = formatForDateNow.format(date);
                        } catch (ParseException e) {
                            cursor.close();
                            newMessageError(e.toString());
                            return false;
                        }

                        // Characters such as backslash, slash, colon, quotes, angle brackets,
                        // plus, percent, exclamation mark, at sign and spaces are stripped, so a
                        // number like "A 12/3" appears as "A123" in the name.
                        String filename = String.format("dok_%s_%s_%s_%s.csv", dv, vop, num, getDocumentPrefix())
                                .replaceAll("[\\\\/:*?\"<>|+%!@ ]", "");

                        String destFilaName = String.format("%s%s", Dirs.getInstance().temp, filename);
                        // The writer overwrites any file with the same name, so two documents that
                        // produce identical names leave only the later content.
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(destFilaName, false))) {

                            list.clear();
                            // Header line: type letter D, then operation, converted date, number,
                            // three analytics and the note, joined with semicolons without
                            // quoting.
                            list.add("D");
                            list.add(vop);
                            list.add(dv);
                            list.add(num);
                            list.add(ana1);
                            list.add(ana2);
                            list.add(ana3);
                            list.add(prim);

                            bw.write(TextUtils.join(";", list));
                            bw.newLine();

                            // The position query uses the document id taken from the cursor.
                            str = String.format("select * from pos where iddok=%s", strIdDok);
                            SQLiteCursor posCursor;
                            try {
                                posCursor = mDatabase.rawQuery(str, null);
                            } catch (SQLException ex) {
                                cursor.close();
                                newMessageError(ex.getMessage());
                                return false;
                            }
                            if (posCursor != null && posCursor.moveToFirst()) {
                                do {

                                    list.clear();
                                    // Position line: type letter P, line number, date, barcode,
                                    // quantity, a constant 0, price and comment.
                                    list.add("P");
                                    list.add(posCursor.getString("npp", ""));
                                    list.add(posCursor.getString("dv", ""));
                                    list.add(posCursor.getString("barcode", ""));
                                    list.add(String.valueOf(posCursor.getDouble("quant")));
                                    list.add(String.valueOf(0));
                                    list.add(String.valueOf(posCursor.getDouble("price")));
                                    list.add(posCursor.getString("comment", ""));

                                    bw.write(TextUtils.join(";", list));
                                    bw.newLine();

                                } while (posCursor.moveToNext());

                                // The writer is closed before uploading so the buffered lines are
                                // on disk; the later close by try-with-resources has no further
                                // effect on a closed writer.
                                bw.close();
                                posCursor.close();

                                by.evmetia.tsd.global.Result res;
                                // Only documents with at least one position are uploaded; a
                                // document with none leaves just its D-line file, yet it is still
                                // archived below.
                                if ((res = uploadDocument(filename)).hasError()) {
                                    cursor.close();
                                    // Documents handled before this failure stay archived and
                                    // uploaded; the task stops at the first failing upload.
                                    newMessageError(res.toString());
                                    return false;
                                }
                            }
                        } catch (IOException e) {
                            // A write error closes the outer cursor and stops the export before
                            // this document is archived.
                            cursor.close();
                            newMessageError(e.getMessage());
                            return false;
                        }
                        // Архивация документа
                        try {
                            (new DocumentDao()).archiveDocument(Long.parseLong(strIdDok));
                        } catch (SQLiteException ex) {
                            // The document was already uploaded at this point, so a failure here
                            // leaves it sent but not archived.
                            cursor.close();
                            newMessageError(ex.getMessage());
                            return false;
                        }
                        // Counts every archived document, including ones without positions that
                        // were not uploaded.
                        cnt += 1;
                    } while (cursor.moveToNext());
                    cursor.close();
                }
                // Reported even when the query returned no rows, in which case the count is 0.
                newMessage(String.format("Выгружено документов: %d", cnt));
                newMessage("Завершено");
                return true;
            }
        }.execute();
    }
}
