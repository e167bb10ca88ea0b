/*
 * Prints text templates on a paired Bluetooth printer whose device class is imaging.
 * getPairedDevices lists candidates; print looks the configured address up with getPrinter, opens
 * an RFCOMM socket in a background dialog task and writes the ticket as cp1251 bytes. The socket
 * is kept in mSocket between prints and reused while connected; closeConnection drops it so the
 * next print builds a new one. printSku and skuTicket fill a stored label template with goods data
 * before printing.
 */
package by.evmetia.tsd;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.ui.global.dialogs.TaskDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Принтер, подключаемый по Bluetooth
 */
public class BluetoothPrinter extends Printer {
    /**
     * Shared across print calls; null means a new socket must be created.
     */
    BluetoothSocket mSocket = null;
    /**
     * Null when the device has no Bluetooth adapter; each method that uses it checks it first.
     */
    BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothPrinter(Context context) {
        super(context);
    }

    @Override
    public void closeConnection() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {

            }
            // Cleared even if close failed, so the next print does not reuse the old socket.
            mSocket = null;
        }
    }

    /**
     * Список устройств
     */
    public class Devices {
        /**
         * Значения
         */
        public ArrayList<CharSequence> entries;
        /**
         * Коды значений
         */
        public ArrayList<CharSequence> entryValues;
    }


    /**
     * @return список сопряжённых принтеров
     */
    @SuppressLint("MissingPermission")
    public Devices getPairedDevices() {
        // entries and entryValues are filled in step, so the same index gives a device's label
        // (name, newline, address) and its address; with no adapter both stay empty.
        Devices devices = new Devices();
        devices.entries = new ArrayList<>();
        devices.entryValues = new ArrayList<>();
        if (mAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                @SuppressLint("MissingPermission") BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    devices.entries.add(device.getName() + "\n" + device.getAddress());
                    devices.entryValues.add(device.getAddress());
                }
            }


        }
        return devices;
    }

    /**
     * @param macAddress macAddress принтера
     * @return устройство с указанный mac-адресом
     */
    @SuppressLint("MissingPermission")
    public BluetoothDevice getPrinter(String macAddress) {
        BluetoothDevice printer = null;
        if (mAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                @SuppressLint("MissingPermission") BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    // Addresses are compared ignoring case; the first imaging device that matches
                    // is returned, and null if none matches or there is no adapter.
                    int comparison = macAddress.compareToIgnoreCase(device.getAddress());
                    if (comparison == 0) {
                        printer = device;
                        break;
                    }
                }
            }


        }
        return printer;
    }

    /**
     * Печатает значение на пиннтере
     *
     * @param ticket         Содержимое печати
     * @param onPrintListener Слушатель события
     */
    @Override
    public void print(String ticket, OnPrintListener onPrintListener) {
        class MyTask extends TaskDialog {
            String mTicket;
            String mError;

            /**
             * Конструктор
             *
             * @param context Контекст приложения
             * @param  ticket Содержимое печати
             */
            public MyTask(Context context, String ticket) {
                super(context, "\u041f\u0435\u0447\u0430\u0442\u044c");
                mTicket = ticket;
            }

            /**
             * Выполняется до начала фоновой операции
             */
            @Override
            protected void onPreExecute() {
                mDialog.setTitle("\u041f\u0435\u0447\u0430\u0442\u044c");
                // The dialog cannot be dismissed while connecting and writing; onPostExecute makes
                // it cancelable again.
                mDialog.setCancelable(false);
                super.onPreExecute();
            }

            /**
             * Метод, выполняемый после выполнения фоновой операции
             *
             * @param result Флаг выполнения
             */
            @Override
            protected void onPostExecute(Boolean result) {
                mDialog.setCancelable(true);
                // Dismissed only on success, so a failure message stays visible; the listener then
                // gets isError as the inverse of result and mError, which only the catch blocks
                // set and which stays null on success.
                if (result)
                    mDialog.dismiss();
                super.onPostExecute(result);
                if (onPrintListener != null)
                    onPrintListener.onComplete(!result, mError);
            }

            /**
             * Метод выполнения
             *
             * @return Возвращает результат выполнения
             */
            @SuppressLint("MissingPermission")
            @Override
            protected Boolean doInBackground(Void... voids) {

                BluetoothDevice printer;
                if (mAdapter == null)
                    return false;
                // Discovery is stopped before connecting, since a running scan slows Bluetooth
                // connections.
                mAdapter.cancelDiscovery();
                String macAddress = Preferences.printer.macAddress;
                printer = getPrinter(macAddress);
                /* Подключение к принтеру */
                replaceMessage("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u043f\u0440\u0438\u043d\u0442\u0435\u0440\u0443", true);
                try {
                    if (mSocket == null) {
                        // The socket is made reflectively on RFCOMM channel 1 and only when none
                        // is kept; a kept socket that is still connected is written to without
                        // reconnecting.
                        Method m = printer.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        mSocket = (BluetoothSocket) m.invoke(printer, 1);
                    }
                    if (!mSocket.isConnected())
                        mSocket.connect();
                } catch (IOException | NoSuchMethodException e) {
                    // Both catch paths record the message, pass it to newMessageError and drop the
                    // socket so the next print starts over.
                    newMessageError(mError = e.getMessage());
                    BluetoothPrinter.this.closeConnection();
                    return false;
                } catch (Exception e) {
                    newMessageError(mError = e.getMessage());
                    BluetoothPrinter.this.closeConnection();
                    return false;
                }
                /* Печать */
                try {
                    newMessage(R.string.print, true);
                    // A write failure returns false but leaves mSocket set, so the next print
                    // tries it again if it still reports connected.
                    mSocket.getOutputStream().write(mTicket.getBytes("cp1251"));
                } catch (Exception e) {
                    newMessageError(mError = e.getMessage());
                    return false;
                }


                return true;
            }
        }
        new MyTask(context, ticket).execute();
    }
    /**
     * Печатает ценник
     * @param sku    Номер ценника (объекта изображения)
     * @param goods Данные товара
     * @param tickets  кол-во ценников
     */
    @Override
    public void printSku(String sku, GoodsEntity goods, int tickets) {
        AnaDao dao = new AnaDao();
        // An unknown sku prints nothing; the ticket is printed without a listener.
        AnaEntity anaEntity = dao.getEntityByAna(sku);
        if (anaEntity == null)
            return;
        print(skuTicket(anaEntity.ticket, goods, tickets), null);
    }

    /**
     * Ценник, заполненный данными товара
     * @param ticket  Шаблон ценника
     * @param goods   Данные товара
     * @param tickets кол-во ценников
     * @return ценник для печати
     */
    @Override
    public String skuTicket(String ticket, GoodsEntity goods, int tickets) {
        // replaceFirst reads its first argument as a regex; this marker has no regex
        // metacharacters and is removed once.
        ticket = ticket.replaceFirst("#EncodeWindows = Yes", "");
        // Literal replace: every @33.4@ becomes the ticket count.
        ticket = ticket.replace("@33.4@", String.valueOf(tickets));
        // Each row of ticket_data is key|value, split at the first '|'; rows without '|' are
        // skipped. The key is used as a regex and only its first occurrence is replaced, while
        // quoteReplacement keeps '$' and backslash in the value literal: the row @name@|Tea turns
        // the first @name@ into Tea.
        String[] rows = TextUtils.split(goods.ticket_data, "\n");
        for (String row : rows) {
            int pos = row.indexOf('|');
            if (pos > -1) {
                ticket = ticket.replaceFirst(row.substring(0, pos), Matcher.quoteReplacement(row.substring(pos + 1)));
            }
        }
        return ticket;
    }

}
