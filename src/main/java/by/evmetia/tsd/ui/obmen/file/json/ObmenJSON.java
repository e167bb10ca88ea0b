/*
 * Exchanges data with the host as JSON on top of the transfer steps inherited from Obmen, with
 * each direction run as an Executor task behind a non-cancelable ProcessDialog. Import downloads
 * base.zip, unpacks it and reads base.json, whose top-level keys name tables; each known table is
 * dropped, recreated and refilled from its array. Export turns each selected document, with its
 * lines and scanned lots, into one JSON file in the temp directory, uploads it and then archives
 * the document. Both tasks stop at the first failure, log it, show it in the dialog and return
 * false.
 */
package by.evmetia.tsd.ui.obmen.file.json;

import android.content.Context;
import android.content.Intent;
import android.provider.BaseColumns;

import by.brivenor.async.Executor;
import by.brivenor.extentions.FileExtentions;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.BaseDao;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.OrderDetailDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.DocumentDetailEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.ScannedLotEntity;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Result;
import by.evmetia.tsd.ui.global.dialogs.ProcessDialog;
import by.evmetia.tsd.ui.obmen.Obmen;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Обмен с использованием JSON формата
 */
public class ObmenJSON extends Obmen {

    /**
     * Log4j logger obtained through the app's Logger for the runtime class; both executors write
     * their progress and errors to it.
     */
    private org.apache.log4j.Logger logger = Logger.getLogger(getClass());

    public ObmenJSON(Context context) {
        super(context);
    }

    /**
     * Returns value when field is null or empty, otherwise field. Every call here passes null, so
     * an empty string such as a blank comment becomes null and is then left out of the output by
     * the NON_NULL setting of the export mapper.
     */
    private String EmptyString(String field, String value) {

        if (StringUtils.isEmpty(field))
            return value;
        else
            return field;
    }

    /**
     * Recreates the table: drops it, then creates it again. Only the creation result is checked;
     * its error message is logged and wrapped in a Result.Error.
     */
    private Result dropTable(BaseDao<?> baseDao) {

        baseDao.dropTable();
        DB.ExecResult execResult = baseDao.createTable();
        if (!execResult.result) {
            logger.info(execResult.errorMessage);
            return new Result.Error(execResult.errorMessage);
        }

        return new Result.Success();
    }

    /**
     * Replaces the whole table with the rows of jsonTable, so an empty array still leaves the
     * table empty. Each element is bound to clazz by Jackson. Returns the Success from dropTable,
     * or its error before anything is inserted.
     */
    private <T> Result importEntities(BaseDao<T> baseDao, JSONArray jsonTable, Class<T> clazz) throws JSONException, IOException {

        Result result = dropTable(baseDao);
        if (result.hasError())
            return result;

        ObjectMapper mapper = new ObjectMapper();

        for (int idx = 0; idx < jsonTable.length(); idx++) {

            JSONObject jsonObject = jsonTable.getJSONObject(idx);

            T t = mapper.readValue(jsonObject.toString(), clazz);
            if (baseDao instanceof OrderDao) {

                // each line is a row of the order: the first line fills the order's new row, every
                // further line gets a new row of the same order
                long id = baseDao.insert(t);
                for (OrderDetailEntity orderDetailEntity : ((OrderEntity) t).details()) {

                    // Compared by reference with the first detail, so only that object reuses the
                    // row inserted above. An order with three details yields three order rows, and
                    // one with no details still yields one row.
                    if (orderDetailEntity != ((OrderEntity) t).details().get(0))
                        id = baseDao.insert(t);
                    // Links the detail to the order row id that was current when it was reached in
                    // the loop.
                    new OrderDetailDao().update(orderDetailEntity, id);
                }
            } else {
                baseDao.insert(t, 5);
            }
        }

        return result;
    }

    /**
     * Background import task. doInBackground uses the dialog created in onPreExecute, so that step
     * must run first.
     */
    class DownloadDataExecutor extends Executor {

        private Context context;
        private ProcessDialog processDialog;

        public DownloadDataExecutor(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground() {

            // The archive name shown to the user; unzip below reads this same file after
            // downloadDatabase.
            File file = new File(Dirs.getInstance().temp + "base.zip");

            processDialog.newMessage(context.getString(R.string.download_file) + ": " + file.getName(), true);

            Result result = downloadDatabase();
            if (result.hasError()) {
                logger.info(result.toString());
                processDialog.newMessageError(result.toString());
                return false;
            }

            processDialog.newMessage(R.string.file_unpacking, true);

            result = unzip(file);
            if (result.hasError()) {
                logger.info(result.toString());
                processDialog.newMessageError(result.toString());
                return false;
            }

            // The archive must contain base.json; without it the import stops before any table is
            // touched.
            file = new File(Dirs.getInstance().temp + "base.json");
            if (!file.exists()) {

                String message = App.instance.getString(R.string.file_not_found) + ": " + file.getName();
                logger.info(message);
                processDialog.newMessageError(message);
                return false;
            }

            try (FileInputStream fileInputStream = new FileInputStream(file)) {

                logger.info(App.instance.getString(R.string.import_data));
                processDialog.newMessage(R.string.import_data, true);

                String jsonString = IOUtils.toString(fileInputStream);
                JSONObject root = new JSONObject(jsonString);
                // Tables are imported one key at a time, so if a later key fails, tables handled
                // earlier keep their new contents while the failing one may be left partly filled.
                Iterator<String> it = root.keys();

                while (it.hasNext()) {

                    String key = it.next();
                    // Every top-level value must be an array, even under a key the switch skips;
                    // otherwise the JSONException ends the import through the catch below.
                    JSONArray jsonTable = root.getJSONArray(key);

                    // Keys are matched case-insensitively, e.g. "Goods" goes to GoodsDao.
                    // Unmatched keys leave result at its previous successful value, so they are
                    // skipped without error.
                    switch (key.toLowerCase()) {

                        case "van":
                            result = importEntities(new VanDao(), jsonTable, VanEntity.class);
                            break;
                        case "ana":
                            result = importEntities(new AnaDao(), jsonTable, AnaEntity.class);
                            break;
                        case "vop":
                            result = importEntities(new VopDao(), jsonTable, VopEntity.class);
                            break;
                        case "goods":
                            result = importEntities(new GoodsDao(), jsonTable, GoodsEntity.class);
                            break;
                        case "orders":
                            result = importEntities(new OrderDao(), jsonTable, OrderEntity.class);
                            break;
                        case "batches":
                            result = importEntities(new BatchDao(), jsonTable, BatchEntity.class);
                            break;
                    }

                    if (result.hasError()) {
                        processDialog.newMessageError(result.toString());
                        return false;
                    }
                }

            } catch (Exception e) {
                // Parse, binding and I/O failures all land here and end the task with false.
                logger.info(e.getMessage());
                processDialog.newMessageError(e.getMessage());
                return false;
            }

            processDialog.newMessage(R.string.completed);
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable while work runs; onPostExecute turns cancel back on whatever the
            // outcome.
            processDialog = new ProcessDialog(context, R.string.download_data);
            processDialog.show();
            processDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            super.onPostExecute(flag);

            processDialog.setCancelable(true);
        }
    }

    @Override
    public boolean downloadData(Intent dsmIntent) {
        super.downloadData(dsmIntent);

        // Returns true as soon as the task starts; the import result is reported only in the
        // dialog.
        new DownloadDataExecutor(context).execute();

        return true;
    }

    /**
     * Background export task for one document, or for all pending ones when idDocument is null.
     */
    class UnloadDocumentExecutor extends Executor {

        private Context context;
        private ProcessDialog processDialog;
        private Long idDocument;

        public UnloadDocumentExecutor(Context context, Long idDocument) {

            this.context = context;
            this.idDocument = idDocument;
        }

        @Override
        protected Boolean doInBackground() {

            try {

                logger.info(App.instance.getString(R.string.unload_documents));
                processDialog.newMessage(R.string.unload_documents, true);

                // The target directory is checked only for file exchange; with FTP this check is
                // skipped.
                Result result = Preferences.obmen.ftp ? new Result.Success() : checkDir(false);
                if (result.hasError()) {
                    logger.info(result.toString());
                    processDialog.newMessageError(result.toString());
                    return false;
                }

                FileExtentions fileExtentions = new FileExtentions();
                // Empties the temp directory so it holds only the files written by this run.
                fileExtentions.cleanDirectoryRecursive(Dirs.getInstance().temp);

                BaseDao.SelectionBuilder selectionBuilder = new BaseDao.SelectionBuilder();

                // A given id exports that one document whatever its closed flag. Without an id,
                // every closed document not yet exported is. The list is ordered by _ID.
                if (idDocument != null) {
                    selectionBuilder.and("dok." + BaseColumns._ID + " = ?", idDocument);
                } else {
                    selectionBuilder.and("closed = ?", 1).and("processed = ?", 0);
                }

                DocumentDao documentDao = new DocumentDao();
                // Lines are taken from the selection built above, ordered by _ID so files are
                // written and uploaded in that order.
                List<DocumentEntity> documentEntities = documentDao.getEntities(selectionBuilder.selection(),
                        selectionBuilder.selectionArgs(), null, null, BaseColumns._ID, null);

                // Only a null list counts as not found; an empty list writes nothing and still
                // reports completion.
                if (documentEntities == null) {
                    logger.info(context.getString(R.string.documents_not_found));
                    processDialog.newMessageError(R.string.documents_not_found);
                    return false;
                }

                for (DocumentEntity documentEntity : documentEntities) {

                    // Local classes that fix the exported JSON shape: Jackson writes their public
                    // fields under these names.
                    class DocumentDetail {

                        public Date date;
                        public String barcode;
                        public String batch;
                        public Double quantity;
                        public Double extraQuantity;
                        public Double price;
                        public Integer npp;
                        public String idAna1;
                        public String idAna2;
                        public String comment;
                        public String image;
                        public Date date1;
                        public Date date2;
                        public String field1;
                        public String field2;
                        public String field3;
                        public List<String> lots;
                    }

                    class Document {

                        public Date date;
                        public String number;
                        public String idVop;
                        public String idAna1;
                        public String idAna2;
                        public String idAna3;
                        public String comment;
                        public String numberOrders;
                        public List<DocumentDetail> details;
                    }

                    Document document = new Document();
                    document.date = documentEntity.date;
                    document.number = documentEntity.number;
                    document.idVop = EmptyString(documentEntity.idVop, null);

                    // Only slots 1 to 3 of the ana array are exported; a null slot leaves its
                    // field null, so it is omitted.
                    AnaEntity anaEntity = documentEntity.ana[1];
                    if (anaEntity != null)
                        document.idAna1 = EmptyString(anaEntity.idAna, null);

                    anaEntity = documentEntity.ana[2];
                    if (anaEntity != null)
                        document.idAna2 = EmptyString(anaEntity.idAna, null);

                    anaEntity = documentEntity.ana[3];
                    if (anaEntity != null)
                        document.idAna3 = EmptyString(anaEntity.idAna, null);

                    document.comment = EmptyString(documentEntity.comment, null);
                    document.numberOrders = EmptyString(documentEntity.numberOrders, null);

                    // With no detail list the document is written without a details key rather
                    // than with an empty array.
                    if (documentEntity.details() != null) {

                        document.details = new LinkedList<>();

                        for (DocumentDetailEntity documentDetailEntity : documentEntity.details()) {

                            DocumentDetail documentDetail = new DocumentDetail();
                            documentDetail.date = documentDetailEntity.date;
                            documentDetail.barcode = documentDetailEntity.barcode;
                            documentDetail.batch = EmptyString(documentDetailEntity.batch, null);
                            documentDetail.quantity = documentDetailEntity.quantity;
                            documentDetail.extraQuantity = documentDetailEntity.extraQuantity;
                            documentDetail.price = documentDetailEntity.price;
                            documentDetail.npp = documentDetailEntity.npp;
                            documentDetail.comment = EmptyString(documentDetailEntity.comment, null);
                            documentDetail.image = EmptyString(documentDetailEntity.image, null);
                            documentDetail.date1 = documentDetailEntity.date1;
                            documentDetail.date2 = documentDetailEntity.date2;
                            documentDetail.field1 = EmptyString(documentDetailEntity.field[1], null);
                            documentDetail.field2 = EmptyString(documentDetailEntity.field[2], null);
                            documentDetail.field3 = EmptyString(documentDetailEntity.field[3], null);
                            documentDetail.idAna1 = EmptyString(documentDetailEntity.idAna1, null);
                            documentDetail.idAna2 = EmptyString(documentDetailEntity.idAna2, null);
                            // Stays null, so the key is omitted, when the lookup returns null; an
                            // empty collection gives an empty list and is written as [].
                            documentDetail.lots = null;

                            ScannedLotDao scannedLotDao = new ScannedLotDao();
                            Collection<ScannedLotEntity> scannedLotEntityCollection = scannedLotDao.getEntitiesByIdDetail(documentDetailEntity.id);
                            if (scannedLotEntityCollection != null) {
                                documentDetail.lots = scannedLotEntityCollection.stream().map(e -> e.idLot).collect(Collectors.toList());
                            }

                            document.details.add(documentDetail);
                        }
                    }

                    ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
                    // Dates are written as day-month-year and 24-hour hours and minutes; seconds
                    // are dropped.
                    mapper.setDateFormat(new SimpleDateFormat("dd-MM-yyyy HH:mm"));
                    // Fields holding null are left out of the file, which is why empty strings are
                    // first turned into null.
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

                    String json = mapper.writeValueAsString(document);

                    // The name is built by the inherited documentFileName from date, operation id
                    // and number; an existing file of that name is overwritten.
                    String fileName = documentFileName(document.date, document.idVop, document.number) + ".json";
                    FileOutputStream fos = new FileOutputStream(Dirs.getInstance().temp + fileName, false);
                    // getBytes uses the platform default charset.
                    fos.write(json.getBytes());
                    fos.close();

                    // On failure the task stops here; documents uploaded before it in this run are
                    // already archived, and this one stays unarchived for the next run.
                    result = uploadDocument(fileName);
                    if (result.hasError()) {
                        logger.info(result.toString());
                        processDialog.newMessageError(result.toString());
                        return false;
                    }

                    // Archived only after a successful upload, so a document never leaves the
                    // pending list without having been sent.
                    documentDao.archiveDocument(documentEntity.id);
                }

            } catch (Exception e) {

                logger.info(e.getMessage());
                processDialog.newMessageError(e.getMessage());
                return false;
            }

            logger.info(context.getString(R.string.completed));
            processDialog.newMessage(R.string.completed);

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            processDialog = new ProcessDialog(context, R.string.unload_data);
            processDialog.show();
            processDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            super.onPostExecute(flag);

            processDialog.setCancelable(true);
        }
    }

    @Override
    public void unloadDocument(Long idDocument) {
        super.unloadDocument(idDocument);

        // Runs asynchronously; the outcome is shown only in the dialog.
        new UnloadDocumentExecutor(context, idDocument).execute();
    }
}
