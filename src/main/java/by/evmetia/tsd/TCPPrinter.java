/*
 * Prints templates on a network printer over raw TCP. print runs a background Executor that shows
 * a loading dialog, opens a fresh socket with openConnection and writes the ticket as cp1251
 * bytes. It then always closes the socket and reports to the listener or, without one, in an error
 * dialog. The socket and errorString are instance fields shared between these steps. skuTicket
 * fills a label template with goods data, and printSku prints it for a stored template code.
 */
package by.evmetia.tsd;

import android.content.Context;
import android.text.TextUtils;

import by.brivenor.async.Executor;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Result;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.regex.Matcher;

/**
 * Сетевой принтер (TCP)
 *
 */
public class TCPPrinter extends Printer {
    /**
     * Сокет
     */
    private Socket socket = null;
    /**
     * Диалоговое окно прорисовки
     */
    private LoadingDialog dialog;
    /**
     * Сообщение об ошибке
     */
    private String errorString = "";

    /**
     * Журналирование событий
     */
    private org.apache.log4j.Logger logger = by.evmetia.tsd.global.Logger.getLogger(this.getClass());

    /**
     * Конструктор
     *
     * @param context Контекст приложения
     */
    public TCPPrinter(Context context) {
        super(context);
    }


    /**
     * Закрыть соединение
     */
    @Override
    public void closeConnection() {
        // Works whether or not a socket exists or is already closed, and always leaves socket null
        // so openConnection starts fresh.
        if (socket != null) {
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {

                }
            }
        }
        socket = null;

    }


    /**
     * Открывает соединение с принтером
     *
     * @return Результат открытия соединения
     */
    public Result openConnection() {
        // Any previous socket is closed first, so each call connects anew.
        closeConnection();
        try {
            InetAddress address = InetAddress.getByName(Preferences.printer.ipAddress);
            socket = new Socket();
            // Port 9100 with a 5000 ms connect timeout; any exception, including an unknown host,
            // becomes a Result.Error with its message.
            SocketAddress socketAddress = new InetSocketAddress(address, 9100);
            socket.connect(socketAddress, 5000);
            return new Result.Success();
        } catch (Exception e) {
            return new Result.Error(e.getMessage());
        }
    }

    /**
     * Печать
     *
     * @param ticket         Шаблон
     * @param onPrintListener Обработчик завершения печати
     */
    @Override
    public void print(String ticket, OnPrintListener onPrintListener) {
        class PrintExecutor extends Executor {
            /**
             * Значение для печати
             */
            String ticket;
            /**
             * Диалоговое окно прорисовки этой печати
             */
            LoadingDialog dialog;

            /**
             * Конструктор
             *
             * @param context контекст приложения
             * @param ticket  Значение для печати
             */
            public PrintExecutor(Context context, String ticket) {
                super();
                this.ticket = ticket;
            }

            /**
             * Выполняется до начала фоновой операции
             */
            @Override
            protected void onPreExecute() {
                // Each print makes its own dialog, held in this class's field rather than the
                // outer one.
                dialog = new LoadingDialog(context);
                dialog.setText(R.string.print);
                dialog.show();
                super.onPreExecute();
            }

            /**
             * Действия в фоновом режиме
             */
            @Override
            protected Boolean doInBackground() {
                // The connection is opened here in the background, not on the calling thread;
                // errorString is written here and read in onPostExecute.
                Result result = openConnection();
                if (result.hasError()) {
                    errorString = result.toString();
                    return false;
                } else {
                    try {
                        // The printer receives the ticket encoded in cp1251, as from the Bluetooth printer.
                        socket.getOutputStream().write(ticket.getBytes("cp1251"));
                    } catch (Exception e) {
                        errorString = e.getMessage();
                        return false;
                    }
                    return true;
                }

            }

            /**
             * Действия после фонового режима
             *
             * @param result Результат фонового режима
             */
            @Override
            protected void onPostExecute(Boolean result) {
                // The socket is closed after every print, success or not.
                closeConnection();
                dialog.dismiss();
                if (result) {
                    if (onPrintListener != null)
                        onPrintListener.onComplete(false, null);
                } else {
                    // Without a listener the error is shown in a warning dialog; with one, the
                    // listener receives it, and success is reported as isError false with a null
                    // message.
                    if (onPrintListener == null) {
                        DialogExtentions.error(context, R.string.warning, errorString, null);
                    } else {
                        onPrintListener.onComplete(true, errorString);
                    }
                }

                super.onPostExecute(result);
            }
        }
        new PrintExecutor(context, ticket).execute();
    }

    @Override
    public String skuTicket(String codeData, GoodsEntity goodsEntity, int labelQuantity){
        // Both @33.4@ and @labelQuantity@ take the count, replaced literally.
        codeData = codeData.replaceFirst("#EncodeWindows = Yes", "").replace("@33.4@", String.valueOf(labelQuantity))
                .replace("@labelQuantity@", String.valueOf(labelQuantity));
        String number = "";
        // Rows are key|value, split at the first '|'. Unlike the Bluetooth version, every
        // occurrence of the key (read as a regex) is replaced. The value of the row whose key is
        // @number@, ignoring case, is kept for @barcode@, which becomes empty if no such row
        // exists: with rows @number@|123 and @name@|Tea, both @number@ and @barcode@ print 123.
        String[] rows = TextUtils.split(goodsEntity.ticket_data, "\n");
        for (String row : rows) {
            int pos = row.indexOf('|');
            if (pos > -1) {
                String old = row.substring(0, pos);
                String new_string = row.substring(pos + 1);
                codeData = codeData.replaceAll(old, Matcher.quoteReplacement(new_string));
                if (old.equalsIgnoreCase("@number@"))
                    number = new_string;
            }
        }
        codeData = codeData.replaceAll("@barcode@", Matcher.quoteReplacement(number));
        return codeData;
    }
    /**
     * Печать ценника
     *
     * @param codeData     Код ценника (объекта изображения)
     * @param goodsEntity Данные товара
     * @param labelQuantity       Количество ценников
     */
    @Override
    public void printSku(String codeData, GoodsEntity goodsEntity, int labelQuantity) {
        AnaDao dao = new AnaDao();
        // An unknown code prints nothing; failures then show the warning dialog, as no listener is
        // passed.
        AnaEntity anaEntity = dao.getEntityByAna(codeData);
        if (anaEntity == null)
            return;
        String ticket = skuTicket(anaEntity.ticket, goodsEntity, labelQuantity);
        print(ticket, null);
    }

}
