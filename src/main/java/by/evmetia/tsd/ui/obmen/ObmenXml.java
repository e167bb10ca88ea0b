/*
 * Moves data between the app's SQLite database and XML files in both directions, each direction
 * running as a background task with a progress dialog. Loading takes one of two routes: it fetches
 * and unpacks an archive and then reads tsd.xml from the temp directory, or in demo mode it reads
 * tsd.xml from the app assets. Each recognised catalog element then rebuilds one table, all inside
 * a single transaction. Unloading selects closed documents, writes each one with its positions to
 * its own XML file in the temp directory, passes the file name to uploadDocument and then archives
 * the document. Both tasks use the database handle fetched once in the constructor and report
 * progress through newMessage and newMessageError.
 */
package by.evmetia.tsd.ui.obmen;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Xml;

import by.brivenor.extentions.FileExtentions;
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
import by.evmetia.tsd.global.Result;
import by.evmetia.tsd.global.Zip;
import by.evmetia.tsd.ui.global.dialogs.TaskDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("UnusedReturnValue")
public class ObmenXml extends Obmen {

    /**
     * Fetches the database handle once. Both background tasks below read and write through the
     * field that this sets.
     */
    @SuppressLint("StaticFieldLeak")
    public ObmenXml(Context context) {
        super(context);
        mDatabase = DB.getInstance(context).getDatabase();
    }


    /**
     * Returns false only when the inherited Obmen.downloadData check refuses. Otherwise it starts
     * the import task and returns true at once, so the import's own success or failure shows only
     * in the dialog messages. The intent is read only for its boolean extra "demo" and may be
     * null.
     */
    @Override
    public boolean downloadData(final Intent mIntent) {

        if (!super.downloadData(null))
            return false;

        // Declared inside the method so that doInBackground can read the final intent parameter
        // and reach the enclosing ObmenXml's context and database.
        @SuppressLint("StaticFieldLeak") class MyTask extends TaskDialog {

            AssetManager mAssetManager;

            public MyTask(Context context) {
                super(context, R.string.download_data);
            }

            @Override
            protected void onPreExecute() {

                // The asset manager is captured here, before the background work starts. It is
                // used only when demo mode reads tsd.xml from the assets.
                mAssetManager = ObmenXml.this.context.getAssets();
                mDialog.setTitle(R.string.download_data);
                // The dialog cannot be dismissed while the import runs. onPostExecute makes it
                // cancelable again whatever the result.
                mDialog.setCancelable(false);

                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                //Демо режим
                boolean mModeDemo = false;
                // A null intent, or one without the extra, leaves demo mode off, so the archive
                // route is taken.
                if (mIntent != null)
                    mModeDemo = mIntent.getBooleanExtra("demo", false);

                // Outside demo mode the steps run in a fixed order: download base.zip, confirm it
                // exists in the temp directory, then unpack it. Any failure ends the task with
                // false before the database is touched, so existing tables stay as they were.
                if (!mModeDemo) {
                    newMessage(
                            ObmenXml.this.context.getString(R.string.file_copy)
                                    + " \"" + "base.zip" + "\"",
                            true);
                    Result result = downloadDatabase();
                    if (result.hasError()) {
                        newMessageError(result.toString());
                        return false;
                    }

                    String fileName = Dirs.getInstance().temp + "base.zip";
                    if (!new File(fileName).exists()) {
                        newMessageError(R.string.file_not_found);
                        return false;
                    }

                    newMessage(R.string.file_unpacking, true);
                    Zip zip = new Zip();
                    if (!zip.unZip(fileName,
                            Dirs.getInstance().temp,
                            Dirs.getInstance().files)) {
                        newMessageError(zip.errorString);
                        return false;
                    }
                }

                // Both modes end with an InputStream over tsd.xml. In normal mode this is the file
                // the unpacking step left in the temp directory.
                String tsdPath = Dirs.getInstance().temp + "tsd.xml";
                InputStream inputStream = null;
                File tsdFile;

                try {

                    if (mModeDemo) {
                        newMessage("Загрузка демонстрационной базы", false);
                        inputStream = mAssetManager.open("tsd.xml");
                    } else {
                        tsdFile = new File(tsdPath);
                        if (!tsdFile.exists()) {
                            newMessageError(ObmenXml.this.context.getString(R.string.file_not_found)
                                    + ", " + tsdPath);
                            return false;
                        }
                        inputStream = new FileInputStream(tsdFile);
                    }

                    newMessage(R.string.import_data, true);
                    // All drops, creates and inserts happen in one transaction, and
                    // setTransactionSuccessful is reached only after every catalog is loaded. Any
                    // early return or caught exception makes the finally block end the transaction
                    // unsuccessfully, and SQLite then rolls every table back to its previous
                    // state, including tables already dropped.
                    mDatabase.beginTransaction();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setIgnoringComments(true);
                    dbf.setIgnoringElementContentWhitespace(true);
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // The whole file is parsed into a DOM tree in memory before any row is
                    // written.
                    Document document = db.parse(inputStream);

                    // getElementsByTagName searches the whole document, so catalog elements are
                    // found at any depth and are processed in document order.
                    NodeList elements = document.getElementsByTagName("catalog");
                    // Обходим все элементы с тегом catalog;
                    for (int i = 0; i < elements.getLength(); i++) {
                        Element element = (Element) elements.item(i);
                        String catalogId = element.getAttribute("id"); // Получаем id обрабатываемого справочника (таблицы)
                        // The catalog id becomes the table name as is; only the id zakaz is
                        // mapped, case-insensitively, to another name. For example, id "ZAKAZ"
                        // loads into table zayavki through OrderDao. The switch below compares
                        // case-sensitively, so an id "Goods" is skipped.
                        String tableName = catalogId;
                        boolean isSkipTable = false;

                        if (catalogId.equalsIgnoreCase("zakaz")) {
                            tableName = "zayavki";
                        }

                        BaseDao baseDao = null;

                        switch (tableName) {
                            case "goods":
                                baseDao = new GoodsDao();
                                break;
                            case "van":
                                baseDao = new VanDao();
                                break;
                            case "vop":
                                baseDao = new VopDao();
                                break;
                            case "ana":
                                baseDao = new AnaDao();
                                break;
                            case "assort":
                                baseDao = new AssortmentDao();
                                break;
                            case "zayavki":
                                baseDao = new OrderDao();
                                break;
                            // Catalogs with any other id are ignored entirely, and their tables
                            // are left untouched.
                            default:
                                isSkipTable = true;
                        }

                        if (!isSkipTable) {

                            assert baseDao != null;

                            //Для каждой таблицы производим пересоздание
                            baseDao.dropTable();
                            // Each table is dropped and recreated, so its previous rows are
                            // discarded and only the rows in this catalog remain. The result of
                            // dropTable is not checked. A failed createTable stops the import and
                            // triggers the rollback in finally.
                            DB.ExecResult execResult = baseDao.createTable();
                            if (!execResult.result) {
                                newMessageError(execResult.errorMessage);
                                return false;
                            }

                            //Производим загрузку данных
                            ContentValues contentValues = new ContentValues();
                            // Row elements are looked up by the catalog id, not the table name, so
                            // a zakaz catalog must contain zakaz elements. The search also matches
                            // nested elements with that tag at any depth inside the catalog.
                            NodeList nodeList = element.getElementsByTagName(catalogId);

                            for (int j = 0; j < nodeList.getLength(); j++) {
                                // The same ContentValues is reused for every row, so it is cleared
                                // first to keep the previous row's columns out of this one.
                                contentValues.clear();
                                Node node = nodeList.item(j);
                                // Every attribute becomes a column of the same name holding its
                                // text value. For example, <goods id="5" name="Tea"/> yields
                                // columns id="5" and name="Tea". The cast holds because
                                // getElementsByTagName returns only elements.
                                NamedNodeMap namedNodeMap = ((Element) node).getAttributes();
                                for (int k = 0; k < namedNodeMap.getLength(); k++) {
                                    contentValues.put(namedNodeMap.item(k).getNodeName(), namedNodeMap.item(k).getNodeValue());
                                }
                                if (node.hasChildNodes()) {
                                    NodeList nodeList1 = node.getChildNodes();
                                    for (int k = 0; k < nodeList1.getLength(); k++) {
                                        Node node1 = nodeList1.item(k);
                                        // Node type 1 is Node.ELEMENT_NODE, so text and whitespace
                                        // nodes are skipped and each child element adds a column
                                        // named after its tag. This runs after the attributes, so
                                        // a child element overrides an attribute of the same name.
                                        if (node1.getNodeType() == 1) {
                                            contentValues.put(node1.getNodeName(), node1.getTextContent());
                                        }
                                    }
                                }
                                // With CONFLICT_REPLACE, a row whose unique or primary key repeats
                                // an earlier row replaces that row, so the last duplicate in the
                                // file wins.
                                mDatabase.insertWithOnConflict(tableName, null,
                                        contentValues,
                                        SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }
                    }
                    mDatabase.setTransactionSuccessful();
                    // The transaction is ended here on success, and the inTransaction check in
                    // finally keeps it from being ended a second time.
                    mDatabase.endTransaction();

                } catch (DOMException e) {
                    newMessageError(e.toString());
                    return false;
                } catch (SAXException e) {
                    newMessageError(e.toString());
                    return false;
                } catch (ParserConfigurationException e) {
                    newMessageError(e.toString());
                    return false;
                } catch (IOException e) {
                    newMessageError(e.toString());
                    return false;
                } catch (SQLException e) {
                    newMessageError(e.toString());
                    return false;
                } finally {
                    // Runs on every exit path. After a failure the transaction is still open, and
                    // ending it without setTransactionSuccessful rolls it back. closeQuietly
                    // accepts the null stream left when opening the input failed.
                    if (mDatabase.inTransaction())
                        mDatabase.endTransaction();
                    IOUtils.closeQuietly(inputStream);
                }

                newMessage(R.string.completed);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cancelability is restored before the base class handles the result.
                mDialog.setCancelable(true);
                super.onPostExecute(result);
            }
        }

        new MyTask(context).execute();
        return true ;
    }

    /**
     * With a non-null id, only that document is unloaded, and only if it is closed. With null,
     * every closed document that is not yet processed is unloaded. The task is started and the
     * method returns at once without a result.
     */
    @Override
    public void unloadDocument(final Long mIdDok) {

        @SuppressLint("StaticFieldLeak") class MyTask extends TaskDialog {

            /**
             * Counts the documents archived in this run, including ones that had no positions. It
             * starts at zero for each task instance and is reported at the end.
             */
            private int mDocuments;

            public MyTask(Context context) {
                super(context, R.string.unload_data);
                mDocuments = 0;
            }

            @Override
            protected void onPreExecute() {

                mDialog.setTitle(R.string.unload_data);
                newMessage(R.string.unload_documents);
                mDialog.setCancelable(false);
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // A blank or empty exchange directory setting stops the run before the temp
                // directory is cleared or any file is written.
                if (Preferences.obmen.dir.trim().isEmpty()) {
                    newMessageError(R.string.exchange_directory_not_set);
                    return false;
                }

                //Чистим временный каталог
                new FileExtentions().cleanDirectoryRecursive(Dirs.getInstance().temp);

                // The dv value is stored in dtPattern form and is reshaped to resultPattern for
                // the file name. A value shaped like yyyy-MM-dd HH:mm:ss becomes twelve digits:
                // two-digit year, month, day, hour, minute and second.
                String dtPattern = "yyyy-MM-dd HH:mm:ss";
                String resultPattern = "yyMMddHHmmss";
                String dtLocal = "";
                String num = "";
                String vop = "";
                String ana1 = "";
                String ana2 = "";
                String ana3 = "";
                String prim = "";

                // The left join keeps documents whose vop has no match in the vop table; for those
                // rows rvop comes back as null.
                String query = "select dok.*, vop.rvop, vop.flags from dok "
                        + "left join vop on dok.vop=vop.vop "
                        + "where dok.closed=1";

                if (mIdDok != null)
                    query = query + String.format(" and dok._id=%d", mIdDok);
                else
                    query = query + " and dok.processed=0";

                SQLiteCursor cursor;

                try {
                    cursor = (SQLiteCursor) mDatabase.rawQuery(query, null);
                } catch (SQLException e) {
                    newMessageError(e.getMessage());
                    return false;
                }

                // The loop is driven by setting cursor to null. An empty result closes the cursor
                // at once and skips the loop, and moving past the last row closes it the same way.
                if (cursor != null) {

                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        cursor = null;
                    }

                    while (cursor != null) {

                        String idDok = cursor.getString("_id", "");

                        dtLocal = cursor.getString("dv", "");
                        num = cursor.getString("num", "");
                        vop = cursor.getString("rvop", "");

                        //Если внешнее значение поля вид операции пустое, то берем значение из таблицы документов
                        if (vop.isEmpty())
                            vop = cursor.getString("vop", "");

                        ana1 = cursor.getString("ana1", "");
                        ana2 = cursor.getString("ana2", "");
                        ana3 = cursor.getString("ana3", "");
                        prim = cursor.getString("prim", "");

                        //Приводим дату создания документа к виду, необходимому для названия файла
                        String dtFileName;
                        // Parsing uses Locale.ROOT, so the stored text is read the same way on
                        // every device. A dv that does not match the pattern stops the whole run
                        // without reaching archiveDocument for this document or any later one.
                        try {
                            Date newDate1 = new SimpleDateFormat(dtPattern, Locale.ROOT).parse(dtLocal);
                            dtFileName = new SimpleDateFormat(resultPattern, Locale.getDefault()).format(newDate1);
                        } catch (ParseException e) {
                            cursor.close();
                            newMessageError(e.toString());
                            return false;
                        }


                        //Каждый документ в отдельный файл;
                        //dok_дата_вид операции_номер_префикс.xml
                        String fileName = String.format("dok_%s_%s_%s_%s.xml",
                                dtFileName,
                                vop,
                                num,
                                getDocumentPrefix()).replaceAll("[\\\\/:*?\"<>|+%!@ ]", "");


                        Writer writer;
                        // The file goes into the temp directory under the name built above. The
                        // regex strips backslash, slash, colon, asterisk, question mark, quote,
                        // angle brackets, pipe, plus, percent, exclamation mark, at sign and space
                        // from the whole name. For example, vop "A B" and num "12/3" give
                        // dok_<digits>_AB_123_<prefix>.xml, and two documents that reduce to the
                        // same name write the same file.
                        String fileNameFull = String.format("%s%s", Dirs.getInstance().temp, fileName);

                        try {
                            OutputStream stream = new FileOutputStream(fileNameFull);
                            // Closing this writer also closes the file stream beneath it, so the
                            // failure paths below close only the writer.
                            writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));

                        } catch (IOException e) {
                            cursor.close();
                            newMessageError(e.toString());
                            return false;
                        }

                        //Создаем XML документ
                        XmlSerializer xmlSerializer = Xml.newSerializer();

                        // Indentation is switched on right after startDocument and before the
                        // first tag. The optional document attributes are written only when
                        // non-empty, so an empty ana1 leaves out the attribute entirely instead of
                        // writing ana1="".
                        try {

                            xmlSerializer.setOutput(writer);
                            xmlSerializer.startDocument("utf-8", null);
                            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                            xmlSerializer.startTag(null, "document");
                            xmlSerializer.attribute(null, "dv", dtLocal);
                            xmlSerializer.attribute(null, "num", num);
                            xmlSerializer.attribute(null, "vop", vop);

                            if (!TextUtils.isEmpty(ana1))
                                xmlSerializer.attribute(null, "ana1", ana1);

                            if (!TextUtils.isEmpty(ana2))
                                xmlSerializer.attribute(null, "ana2", ana2);

                            if (!TextUtils.isEmpty(ana3))
                                xmlSerializer.attribute(null, "ana3", ana3);

                            if (!TextUtils.isEmpty(prim))
                                xmlSerializer.attribute(null, "comment", prim);

                            xmlSerializer.startTag(null, "positions");

                        } catch (IOException e) {
                            cursor.close();
                            IOUtils.closeQuietly(writer);
                            newMessageError(e.toString());
                            return false;
                        }

                        // idDok is the _id from the current document row, and it is placed
                        // directly into the positions query.
                        assert idDok != null;
                        String qPos = String.format("select * from pos where iddok=%s", idDok);
                        SQLiteCursor cursor1;

                        try {
                            cursor1 = (SQLiteCursor) mDatabase.rawQuery(qPos, null);
                        } catch (SQLException e) {
                            IOUtils.closeQuietly(writer);
                            newMessageError(e.getMessage());
                            return false;
                        }

                        // A document with no positions gets no finished file and is not uploaded;
                        // the else branch just closes the writer. The document is still archived
                        // and counted below.
                        if (cursor1 != null && cursor1.moveToFirst()) {

                            do {

                                //Выгружаем позиции в xml
                                try {

                                    // Every position is written with dv, npp, barcode, quant and
                                    // price. The attributes comment, date1, date2 and field1 to
                                    // field3 are added only when non-empty.
                                    xmlSerializer.startTag(null, "position");
                                    xmlSerializer.attribute(null, "dv", cursor1.getString("dv", ""));
                                    xmlSerializer.attribute(null, "npp", cursor1.getString("npp", ""));
                                    xmlSerializer.attribute(null, "barcode", cursor1.getString("barcode", ""));
                                    xmlSerializer.attribute(null, "quant", cursor1.getString("quant", ""));
                                    xmlSerializer.attribute(null, "price", cursor1.getString("price", ""));

                                    String comment = cursor1.getString("comment", "");
                                    String date1 = cursor1.getString("date1", "");
                                    String date2 = cursor1.getString("date2", "");
                                    String field1 = cursor1.getString("field1", "");
                                    String field2 = cursor1.getString("field2", "");
                                    String field3 = cursor1.getString("field3", "");

                                    if (!TextUtils.isEmpty(comment))
                                        xmlSerializer.attribute(null, "comment", comment);

                                    if (!TextUtils.isEmpty(date1))
                                        xmlSerializer.attribute(null, "date1", date1);

                                    if (!TextUtils.isEmpty(date2))
                                        xmlSerializer.attribute(null, "date2", date2);

                                    if (!TextUtils.isEmpty(field1))
                                        xmlSerializer.attribute(null, "field1", field1);

                                    if (!TextUtils.isEmpty(field2))
                                        xmlSerializer.attribute(null, "field2", field2);

                                    if (!TextUtils.isEmpty(field3))
                                        xmlSerializer.attribute(null, "field3", field3);

                                    xmlSerializer.endTag(null, "position");

                                } catch (IOException e) {
                                    cursor1.close();
                                    cursor.close();
                                    IOUtils.closeQuietly(writer);
                                    newMessageError(e.toString());
                                    return false;
                                }

                            } while (cursor1.moveToNext());

                            // The document is closed only after all positions are written. The two
                            // open tags are ended in reverse order, then the document is ended,
                            // the serializer flushed and the writer closed, so the file is
                            // complete on disk before it is uploaded.
                            try {
                                xmlSerializer.endTag(null, "positions");
                                xmlSerializer.endTag(null, "document");
                                xmlSerializer.endDocument();
                                xmlSerializer.flush();
                                writer.close();
                            } catch (IOException e) {
                                cursor1.close();
                                cursor.close();
                                IOUtils.closeQuietly(writer);
                                newMessageError(e.toString());
                                return false;
                            }

                            cursor1.close();

                            //Выгружаем файл
                            Result resultOp = uploadDocument(fileName);
                            // uploadDocument gets only the bare file name, not the temp path. An
                            // upload error stops the run before this document is archived.
                            if (resultOp.hasError()) {
                                cursor.close();
                                newMessageError(resultOp.toString());
                                return false;
                            }
                        } else {
                            IOUtils.closeQuietly(writer);
                        }

                        //Пометка о заархивировании документа
                        try {
                            // Archiving happens after a successful upload, or directly when there
                            // were no positions. The _id string is parsed back to a Long for the
                            // call.
                            new DocumentDao().archiveDocument(Long.valueOf(idDok));
                        } catch (SQLiteException e) {
                            cursor.close();
                            newMessageError(e.toString());
                            return false;
                        }

                        mDocuments++;

                        // Moving past the last row closes the cursor and sets it to null, which
                        // ends the while loop.
                        if (!cursor.moveToNext()) {
                            cursor.close();
                            cursor = null;
                        }
                    }

                }

                // The count is reported even when no document matched, in which case it is 0.
                newMessage(String.format("Выгружено документов: %d", mDocuments));
                newMessage("Завершено");

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mDialog.setCancelable(true);
                // The documents list is refreshed after every run, whether it succeeded or failed.
                updateDocumentsList();
                super.onPostExecute(result);
            }
        }

        new MyTask(context).execute();
    }

    /**
     * Set once in the constructor and shared by both tasks, which use it from their background
     * work.
     */
    private SQLiteDatabase mDatabase;

}
