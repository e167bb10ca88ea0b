/*
 * Sends requests to and reads replies from an exchange server through Client and Packet objects.
 * Every exchange in this class follows the same steps. It opens the connection, fills a Packet
 * with a command code, a timeout and a payload, calls writePacket, then reads any reply back out
 * of that packet's data list. The longer exchanges run as TaskDialog subclasses. onPreExecute
 * creates a fresh Client on the UI thread, doInBackground builds the payload and sends it, and
 * onPostExecute closes the connection and reports through a dialog or a listener. Text payloads
 * put character 27 between fields and character 13 between rows. The instance keeps the Context
 * and the last reqBase error.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.StringExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.DocumentDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.CategoryEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.Classes;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Opt;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.interfaces.OnChangeOrderStatusListener;
import by.evmetia.tsd.global.interfaces.OnSuccessListener;
import by.evmetia.tsd.global.interfaces.OnUnloadDocumentListener;
import by.evmetia.tsd.ui.global.dialogs.TaskDialog;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteException;

/**
 * One instance can start several exchanges; each one makes its own Client through newClient, so
 * exchanges share no connection state.
 */
public class LsfObmen {

    /**
     * Used for every dialog and task; unloadDocument's task also writes its own context back into
     * this field.
     */
    private Context mContext;
    /**
     * Only reqBase writes this. It resets it to "" at the start and copies the client's message on
     * a failed open or write.
     */
    public String errorString = "";

    public LsfObmen(Context context) {
        mContext = context;
    }

    /**
     * Hands the number to CheckOrderPickingExecutor. An error string is shown as a warning dialog
     * and a success message as a plain alert.
     */
    public void checkOrder(String number) {
        new CheckOrderPickingExecutor().execute(mContext, number, new CheckOrderPickingExecutor.OnCheckOrderPickingListener() {
            @Override
            public void onError(String errorString) {
                DialogExtentions.error(mContext, R.string.warning, errorString, null);
            }

            @Override
            public void onSuccess(String message) {
                DialogExtentions.alert(mContext, message);
            }
        });
    }

    /**
     * The login dialog is pre-filled from the last logged user. The password is offered only when
     * saveLastPass is on and the stored password is not blank; otherwise both prefill values stay
     * null.
     */
    public void login(OnSuccessListener listener) {
        String login = null;
        String pass = null;
        if (Preferences.online.lastLoggedUser != null && !StringUtils.isBlank(Preferences.online.lastLoggedUser.login)) {
            login = Preferences.online.lastLoggedUser.login;
            if (Preferences.online.saveLastPass && !StringUtils.isBlank(Preferences.online.lastLoggedUser.pass)) {
                pass = Preferences.online.lastLoggedUser.pass;
            }
        }
        // LoginExecutor receives whatever the user entered, not the prefilled values. The outer
        // listener runs only from its completion callback, and a null listener is allowed.
        DialogExtentions.dialogWithLogin(mContext, login, pass,
                (dialog, enteredLogin, enteredPass) ->
                        new LoginExecutor(mContext, enteredLogin, enteredPass)
                                .execute(() -> {
                                    if (listener != null)
                                        listener.onSuccess();
                                })
        );
    }

    /**
     * Returns a new Client on every call; the tasks below call it in onPreExecute so each run gets
     * its own connection.
     */
    public Client newClient() {
        return new Client();
    }

    /**
     * Sends command 1 with a 3000 ms timeout and closes the connection whether or not the write
     * worked. The result is true only if both the open and the write succeed; errorString is not
     * touched.
     */
    public boolean testConnection() {

        Client client = newClient();

        if (!client.openConnection()) {
            return false;
        }

        final Packet send = new Packet();
        send.idc = 1;
        send.timeout = 3000;

        final Boolean write = client.writePacket(send);

        client.closeConnection();

        if (!write) {
            return false;
        }

        return true;

    }

    /**
     * Sends command 8 with a timeout of 20 × 60000 = 1,200,000 ms (20 minutes). On success it
     * stores the first reply element, parsed as a Long, in out[0], so out must have at least one
     * slot.
     */
    public boolean reqBase(Client client, Object[] out, Boolean checkVer) {

        errorString = "";
        if (!client.openConnection()) {
            errorString = client.errorString;
            return false;
        }

        final Packet send = new Packet();
        send.idc = 8;

        ByteArrayOutputStream buf = null;
        // BooleanUtils.isTrue treats null like false, so a version check is requested only for
        // Boolean.TRUE. In that case the payload is the single text "1"; otherwise no buffer is
        // appended.
        if(BooleanUtils.isTrue(checkVer)) {
            buf = new ByteArrayOutputStream();
            try {
                buf.write("1".getBytes());
            } catch (IOException ignored) {}
        }
        if(buf != null) send.buffer.append(buf);
        send.timeout = 20 * 60000;

        if (!client.writePacket(send)) {
            errorString = client.errorString;
            client.closeConnection();
            return false;
        }

        // The reply comes back in send.data after writePacket. A non-numeric first element makes
        // Long.valueOf throw out of this method instead of returning false.
        out[0] = Long.valueOf(send.data.get(0));

        return true;
    }

    /**
     * Runs the lookup in a dialog task, stores the returned goods locally and then calls exactly
     * one of the listener's three callbacks.
     */
    public void reqGoods(final Classes.BAR bar,
                         final String vop,
                         final OnFetchGoodsListener listener) {

        class MyTask extends TaskDialog {

            private OnFetchGoodsListener mListener;
            private Context mContext;
            private Client mClient;
            private Classes.BAR mBar;
            private GoodsEntity mGoods;
            private String vop;

            public MyTask(Context context, Classes.BAR bar, String vop, OnFetchGoodsListener listener) {
                super(context, "Online запрос товара");
                mBar = bar;
                // This sets the flag on the caller's BAR object itself, so the caller sees it
                // after the request is made.
                mBar.onlineRequest = true;
                this.vop = vop;
                mContext = context;
                mListener = listener;
            }

            @Override
            protected void onPreExecute() {
                mDialog.setTitle("Online запрос товара");
                replaceMessage("Идет запрос товара", true);
                mDialog.setCancelable(false);
                // The client is created here on the UI thread so that doInBackground and
                // onPostExecute both use the same instance.
                mClient = newClient();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    if (!mClient.openConnection()) {
                        return false;
                    }

                    // Command 5 carries the barcode and the operation code, with a 30 s timeout. A
                    // null vop is sent as "" so that the data list always has two entries.
                    final Packet send = new Packet();
                    send.idc = 5;
                    send.timeout = 30 * 1000;
                    send.data.add(mBar.code);
                    send.data.add(vop != null ? vop : "");

                    final Boolean write = mClient.writePacket(send);

                    if (!write) {
                        mClient.closeConnection();
                        return false;
                    }

                    // Reply elements 0 to 8 are required; a shorter reply throws
                    // IndexOutOfBoundsException, which the catch below turns into false. Index 9
                    // onward is read only if present. For example, an 11-element reply sets weight
                    // from index 9 ("1" in any case means true) and mainBarcode from index 10, and
                    // leaves the later fields at their defaults.
                    mGoods = new GoodsEntity();
                    mGoods.barcode = send.data.get(0);
                    mGoods.name = send.data.get(1);
                    mGoods.price = Double.parseDouble(send.data.get(2));
                    mGoods.quant = Double.parseDouble(send.data.get(3));
                    mGoods.field[1] = send.data.get(4);
                    mGoods.field[2] = send.data.get(5);
                    mGoods.field[3] = send.data.get(6);
                    mGoods.field[4] = send.data.get(7);
                    mGoods.field[5] = send.data.get(8);
                    if (send.data.size() >= 10) mGoods.weight = send.data.get(9).equalsIgnoreCase("1");
                    // writeGoods needs a non-null mainBarcode: a shorter reply gives "".
                    mGoods.mainBarcode = send.data.size() >= 11 ? send.data.get(10) : "";
                    if (send.data.size() >= 12) mGoods.foregroundColor = send.data.get(11);
                    if (send.data.size() >= 13) mGoods.ticket_data = send.data.get(12);
                    // Long.valueOf and Double.parseDouble throw on malformed text; that lands in
                    // the catch below as a failed lookup.
                    if (send.data.size() >= 14) mGoods.flags = Long.valueOf(send.data.get(13));
                    if (send.data.size() >= 15) mGoods.idCategory = send.data.get(14);
                    if (send.data.size() >= 16) mGoods.unit = send.data.get(15);
                    if (send.data.size() >= 17) mGoods.trustAcceptPercent = StringExtentionsKt.parseDouble(send.data.get(16));
                    if (send.data.size() >= 18) mGoods.backgroundColor = send.data.get(17);

                    mClient.closeConnection();

                } catch (Exception e) {
                    // Any parse or transport exception becomes the client's errorString, so
                    // onError can report it alongside whatever error code the client holds.
                    mClient.errorString = e.getMessage();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Closing again here also releases a connection left open when doInBackground
                // returned from the catch block.
                mClient.closeConnection();

                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                // On failure the client's error code chooses the callback: 104 goes to onNotFound
                // and every other code to onError with the client's message.
                if (!result) {
                    int error = mClient.error;
                    switch (error) {
                        case 104:
                            mListener.onNotFound(mBar);
                            break;
                        default:
                            mListener.onError(mBar, error, mClient.errorString);
                            break;
                    }
                } else {
                    // The goods are written to the local database before onSuccess runs, so they
                    // are stored by then.
                    new GoodsDao().writeGoods(mGoods);
                    mListener.onSuccess(mBar);
                }

                super.onPostExecute(result);
            }
        }

        MyTask t = new MyTask(mContext, bar, vop, listener);
        t.execute();
    }

    /**
     * Передача статуса заказов.
     */
    public void sendOrderStatus(final ContentValues cv, final OnChangeOrderStatusListener listener) {

        // Sends a status for a set of orders; the values come from the ContentValues keys "vop",
        // "status" and "orders".
        class MyTask extends TaskDialog {

            private Context mContext;
            private Client mClient;
            private OnChangeOrderStatusListener mListener;
            private ContentValues cv;
            private String mErrorString = "";

            public MyTask(Context context, ContentValues cv, OnChangeOrderStatusListener listener) {
                super(context, "Статус");
                mContext = context;
                mListener = listener;
                this.cv = cv;
            }

            @Override
            protected void onPreExecute() {
                mDialog.setTitle("Статус");
                replaceMessage("Передача статуса заказа", true);
                mDialog.setCancelable(false);
                mClient = newClient();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                // The payload is built before any connection is opened, so an encoding failure
                // never touches the network. For example, vop "A", status 3 and orders "X" give
                // "A", 27, "3", 27, "X".
                final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                final String vop = cv.getAsString("vop");
                final int status = cv.getAsInteger("status");
                final String orders = cv.getAsString("orders");

                try {
                    buf.write(vop.getBytes());
                    buf.write((char) 27);
                    buf.write(Integer.toString(status).getBytes());
                    buf.write((char) 27);
                    buf.write(orders.getBytes());
                } catch (IOException e) {
                    mErrorString = e.getMessage();
                    return false;
                }

                try {
                    if (!mClient.openConnection()) {
                        mErrorString = mClient.errorString;
                        return false;
                    }

                    // Command 12 with a 10 s timeout; no reply data is read, so a successful write
                    // counts as success.
                    final Packet send = new Packet();
                    send.idc = 12;
                    send.buffer.append(buf);
                    send.timeout = 10 * 1000;

                    final Boolean write = mClient.writePacket(send);

                    if (!write) {
                        mErrorString = mClient.errorString;
                        mClient.closeConnection();
                        return false;
                    }
                } catch (Exception e) {
                    mErrorString = e.getMessage();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                mClient.closeConnection();
                // After the run the dialog becomes cancelable. On failure it stays open showing
                // the error; on success it shows "Успешно", closes and notifies the listener.
                mDialog.setCancelable(true);

                if (!result) {
                    newMessageError(mErrorString);
                } else {
                    newMessage("Успешно");
                    mDialog.dismiss();
                    mListener.onSuccess();
                }

                super.onPostExecute(result);
            }
        }

        MyTask t = new MyTask(mContext, cv, listener);
        t.execute();
    }

    public void unloadCennik(final String barcode, final String ana1, final String ana2,
                             final double quant, final double price) {

        // Sends a single price-label record, made of a header row and one position row, with a 30
        // s timeout (10 × 3000).
        class MyTask extends TaskDialog {

            private Context mContext;
            private Client mClient;
            private String mBarcode;
            private String mAna1;
            private String mAna2;
            private double mQuant;
            private double mPrice;

            private String mErrorString = "";

            public MyTask(Context context, String barcode, String ana1, String ana2,
                             double quant, double price) {
                super(context, "Online выгрузка ценника");
                mContext = context;
                mBarcode = barcode;
                mAna1 = ana1;
                mAna2 = ana2;
                mQuant = quant;
                mPrice = price;
            }

            @Override
            protected void onPreExecute() {
                mDialog.setTitle("Online выгрузка ценника");
                replaceMessage("Идет выгрузка ценника", true);
                mDialog.setCancelable(false);
                mClient = newClient();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                // The header row holds the date, barcode, printer default vop, ana1, ana2 and two
                // empty fields, and ends with a trailing 27 before the row break 13. The position
                // row holds 11 fields: barcode, quantity, price, "1", an empty field, the date and
                // five empty fields.
                final ByteArrayOutputStream buf = new ByteArrayOutputStream();

                try {
                    // The same pattern is used for the position row's date below, so the two dates
                    // can differ by a second if the clock ticks between the calls.
                    buf.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()).getBytes()); //A date
                    buf.write((char) 27);
                    buf.write(mBarcode.getBytes()); //B barcode
                    buf.write((char) 27);
                    buf.write(Preferences.printer.defaultVop.getBytes()); //C vop
                    buf.write((char) 27);
                    buf.write(mAna1.getBytes()); //D ana1
                    buf.write((char) 27);
                    buf.write(mAna2.getBytes()); //E ana2
                    buf.write((char) 27);
                    buf.write("".getBytes());
                    buf.write((char) 27);
                    buf.write("".getBytes());
                    buf.write((char) 27);
                    buf.write((char) 13);
                    buf.write(mBarcode.getBytes()); //B1 barcode
                    buf.write((char) 27);
                    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
                    // For example, quant 2 becomes "2.000" and price 1.5 becomes "1.50".
                    buf.write(String.format(Locale.ROOT, "%.3f", mQuant).getBytes()); //C1 quant
                    buf.write((char) 27);
                    buf.write(String.format(Locale.ROOT, "%.2f", mPrice).getBytes()); //D1 price
                    buf.write((char) 27);
                    buf.write("1".getBytes());
                    buf.write((char) 27);
                    buf.write("".getBytes());
                    buf.write((char) 27);
                    buf.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()).getBytes()); //G1 a date
                    buf.write((char) 27);
                    buf.write("".getBytes());
                    buf.write((char) 27);
                    buf.write("".getBytes());
                    buf.write((char) 27);
                    buf.write("".getBytes());
                    buf.write((char) 27);
                    buf.write("".getBytes());
                    buf.write((char) 27);
                    buf.write("".getBytes());

                } catch (IOException e) {
                    mErrorString = e.getMessage();
                    return false;
                }

                try {
                    if (!mClient.openConnection()) {
                        mErrorString = mClient.errorString;
                        return false;
                    }

                    final Packet send = new Packet();
                    send.idc = 6;
                    // Unlike the other senders, this one appends the buffer as a String.
                    send.buffer.append(buf.toString());
                    send.timeout = 10 * 3000;

                    final Boolean write = mClient.writePacket(send);

                    if (!write) {
                        mErrorString = mClient.errorString;
                        mClient.closeConnection();
                        return false;
                    }
                } catch (Exception e) {
                    mErrorString = e.getMessage();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // On success the dialog closes with no listener callback; on failure it stays open
                // and cancelable with the error.
                mClient.closeConnection();
                mDialog.setCancelable(true);

                if (!result) {
                    newMessageError(mErrorString);
                } else {
                    newMessage("Успешно");
                    mDialog.dismiss();
                }

                super.onPostExecute(result);
            }
        }

        MyTask t = new MyTask(mContext, barcode, ana1, ana2, quant, price);
        t.execute();
    }

    public void unloadDocument(long idDocument, OnUnloadDocumentListener listener) {

        // Builds the whole document, one header row and then one row per position, into a single
        // payload and sends it as command 6 with a 60 s timeout.
        class MyTask extends TaskDialog {

            private Client client;
            private long idDocument;
            private String errorString = "";
            OnUnloadDocumentListener listener;

            public MyTask(Context context, long idDocument, OnUnloadDocumentListener listener) {
                super(context, "Выгрузка документа");
                LsfObmen.this.mContext = context;
                this.idDocument = idDocument;
                this.listener = listener;
            }

            @Override
            protected void onPreExecute() {
                mDialog.setTitle("Выгрузка документа");
                replaceMessage("Выгрузка документа...", true);
                mDialog.setCancelable(false);
                client = newClient();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                final ByteArrayOutputStream buf = new ByteArrayOutputStream();

                // The header is read on the background thread. The ten header fields A to J are
                // each followed by 27, including the last one.
                DocumentEntity header = new DocumentDao().getEntityById(idDocument);

                try {
                    //шапка
                    buf.write(DateExtentions.toString(header.date).getBytes()); //A date
                    buf.write((char) 27);
                    buf.write(header.number.getBytes()); //B numberdoc
                    buf.write((char) 27);
                    // The operation code is replaced by the VopEntity's rvop when that entity
                    // exists and rvop is not blank; otherwise header.idVop is sent unchanged.
                    String vop = header.idVop; //C vop
                    VopEntity vopEntity = new VopDao().getEntityByVop(header.idVop);
                    if (vopEntity != null && !StringUtils.isBlank(vopEntity.rvop)) {
                        vop = vopEntity.rvop;
                    }
                    buf.write(vop.getBytes());
                    buf.write((char) 27);
                    // Analytics slots 1 to 3 are sent as their idAna, or as "" when a slot is
                    // null.
                    buf.write((header.ana[1] != null ? header.ana[1].idAna : "").getBytes()); //D ana1
                    buf.write((char) 27);
                    buf.write((header.ana[2] != null ? header.ana[2].idAna : "").getBytes()); //E ana2
                    buf.write((char) 27);
                    buf.write((header.ana[3] != null ? header.ana[3].idAna : "").getBytes()); //F ana3
                    buf.write((char) 27);
                    buf.write((header.comment != null ? header.comment : "").getBytes()); //G comment
                    buf.write((char) 27);
                    buf.write((header.numberOrders != null ? header.numberOrders : "").getBytes()); //H orders
                    buf.write((char) 27);
                    buf.write((header.labelCount != null ? String.valueOf(header.labelCount) : "").getBytes()); // I - labelsCount
                    buf.write((char) 27);
                    // Category names are joined with commas, for example "Food,Toys"; a null list
                    // gives "".
                    buf.write((header.categories != null ? header.categories.stream().map(CategoryEntity::getName).collect(Collectors.joining(",")) : "").getBytes()); // J - categories
                    buf.write((char) 27);
                } catch (IOException e) {
                    errorString = e.getMessage();
                    return false;
                }

                // In normal mode each pos row is sent: 20 columns are selected and 19 are sent,
                // because _id is dropped. In second-hand mode rows are grouped by barcode, date1
                // and date2 with summed quant and extraquant, and 14 columns are sent. In that
                // query every mark's brackets are stripped and the marks are rejoined into one
                // list, so "[a]" and "[b]" become "[a,b]".
                String sql = !Opt.getInstance().is_SECOND_HAND()
                    ? "SELECT\n" +
                        "_id, barcode, quant, price, npp, comment, dv, date1, date2,\n" +
                        "field1, field2, field3, extraquant, batch, mark, replaceby,\n" +
                        "ana1, ana2, image, unit_load\n" +
                        "FROM pos\n" +
                        "WHERE iddok=?\n" +
                        "ORDER BY _id;\n"
                    : "SELECT\n" +
                        "barcode, sum(quant) as quant, price, npp, comment, dv, date1, date2,\n" +
                        "field1, field2, field3, sum(extraquant) as extraquant,batch,\n" +
                        "'[' || GROUP_CONCAT(REPLACE(REPLACE(mark,'[',''),']',''),',') || ']' as mark\n" +
                        "FROM pos\n" +
                        "WHERE iddok=?\n" +
                        "GROUP BY barcode, date1, date2\n" +
                        "ORDER BY _id;\n";

                // The cursor comes from the shared database instance; every return path below
                // closes it.
                SQLiteCursor c = DB.getInstance().getDatabase().rawQuery(sql, new String[]{String.valueOf(idDocument)});

                // The row break 13 is written before the first row only, so a document with no
                // positions sends the header alone.
                if (c.moveToFirst()) {
                    buf.write((char) 13);

                    // _id is column 0, so it is read before the mark column of the same row. The
                    // grouped query has no _id, so id stays 0 and the lot lookup is skipped there.
                    long id = 0;

                    do {
                        try {
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                String column = c.getColumnName(i);
                                String data = c.getString(i, "");

                                if (column.equalsIgnoreCase("_id")) {
                                    // the row id is only used to look up lots, it is not sent
                                    id = c.getLong(column);
                                    continue;
                                } else if (column.equalsIgnoreCase("batch")) {
                                    // A batch JSON object is flattened into key:value pairs joined
                                    // by ";". For example, {"a":1,"b":"x"} becomes "a:1;b:x", in
                                    // the order the keys iterator gives; an empty batch is sent as
                                    // "".
                                    if(!TextUtils.isEmpty(data)) {
                                        JSONObject json = new JSONObject(data);
                                        Iterator<String> it = json.keys();
                                        List<String> ll = new ArrayList<>();

                                        while (it.hasNext()) {
                                            String s = it.next();
                                            Object value = json.get(s);
                                            ll.add(s + ":" + value);
                                        }
                                        data = TextUtils.join(";", ll);
                                    }
                                } else if (column.equalsIgnoreCase("mark")) {
                                    // An empty mark list is sent as "". When a row id is known and
                                    // ScannedLotDao returns a non-empty array, that array's JSON
                                    // text replaces the stored mark.
                                    if(data.equals("[]")) data = "";
                                    if (id > 0) {
                                        ScannedLotDao scannedLotDao = new ScannedLotDao();
                                        JSONArray ja = scannedLotDao.getAcceptedLotsToJsonArray(id);
                                        if (ja != null && ja.length() > 0) {
                                            data = ja.toString();
                                        }
                                    }
                                } else if (column.equalsIgnoreCase("image") && !StringUtils.isEmpty(data)) {
                                    // The column holds a file name under the images directory. If
                                    // decoding returns null, the file name itself is sent
                                    // unchanged.
                                    Bitmap bm = BitmapFactory.decodeFile(Dirs.getInstance().images + data);
                                    if(bm != null){
                                        Bitmap yourBitmap = Bitmap.createBitmap(bm);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        // The picture is sent as JPEG at quality 50,
                                        // Base64-encoded with the DEFAULT flags.
                                        bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                        byte[] byteArrayImage = baos.toByteArray();
                                        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                                        data = encodedImage;
                                    }
                                }

                                buf.write(data.getBytes());

                                // Fields within a row are separated by 27 with no trailing
                                // separator. Rows are separated by 13 with none after the last
                                // row.
                                if (i < c.getColumnCount() - 1) {
                                    buf.write((char) 27);
                                }
                            }
                            if (!c.isLast()) {
                                buf.write((char) 13);
                            }
                        } catch (IOException | JSONException e) {
                            // The cursor is closed here because this return skips the close after
                            // the loop.
                            c.close();
                            errorString = e.getMessage();
                            return false;
                        }
                    } while (c.moveToNext());
                }

                c.close();

                // The connection is opened only after the whole payload is built, so a database or
                // JSON error never opens a connection.
                try {
                    if (!client.openConnection()) {
                        errorString = client.errorString;
                        return false;
                    }

                    final Packet send = new Packet();
                    send.idc = 6;
                    send.buffer.append(buf);
                    send.timeout = 60000;

                    final Boolean write = client.writePacket(send);
                    if (!write) {
                        errorString = client.errorString;
                        client.closeConnection();
                        return false;
                    }

                } catch (Exception e) {
                    errorString = e.getMessage();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Closing again here also covers the exception paths that returned without closing
                // the connection.
                client.closeConnection();
                mDialog.setCancelable(true);

                if (!result) {
                    newMessageError(errorString);
                } else {
                    // The listener runs before the success message. A SQLiteException thrown from
                    // it is shown as an error in the dialog instead of escaping the task.
                    try {
                        listener.onSuccess();
                        newMessage(R.string.success);
                    } catch (SQLiteException e) {
                        newMessageError(e.toString());
                    }
                }

                super.onPostExecute(result);
            }
        }

        MyTask t = new MyTask(mContext, idDocument, listener);
        t.execute();

    }


    /**
     * reqGoods calls exactly one of these methods per run: onNotFound for client error 104,
     * onError for any other failure, and onSuccess after the goods are stored.
     */
    public interface OnFetchGoodsListener {
        void onSuccess(Classes.BAR bar);
        void onError(Classes.BAR bar, int errCode, String errMessage);
        void onNotFound(Classes.BAR bar);
    }

}
