/*
 * Sends an order-picking id to the server through Client on a single-use background thread and
 * hands the reply back on the main thread. A LoadingDialog is shown while the request runs. It is
 * dismissed just before onSuccess receives the first reply field or onError receives the Client or
 * exception message. Each call builds its own executor and Client, so calls share no connection or
 * packet counter.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CheckOrderPickingExecutor {

    public void execute(Context context, String idOrderPicking, final OnCheckOrderPickingListener onCheckOrderPickingListener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setText(R.string.check_order_picking);
        loadingDialog.show();

        executor.execute(() -> {
            Client client = new Client();
            String errorString = "";
            String returnString = "";
            boolean success = true;
            try {
                if (client.openConnection()) {
                    Packet packet = new Packet();
                    // readPacket matches this command code against the reply. writePacket puts the
                    // saved token before the id, so the fields sent are [token, idOrderPicking].
                    packet.idc = '\n';

                    packet.data.add(idOrderPicking);
                    success = client.writePacket(packet);

                    if (success) {
                        // On success readPacket replaces packet.data with the reply fields, so
                        // index 0 is the first reply field, not the token. An empty payload gives
                        // a single empty string.
                        returnString = packet.data.get(0);
                    } else {
                        errorString = client.errorString;
                        success = false;
                    }

                    client.closeConnection();
                } else {
                    errorString = client.errorString;
                    success = false;
                }
            } catch (Exception e) {
                client.closeConnection();
                errorString = e.getMessage();
                success = false;
            }

            boolean finalSuccess = success;
            String finalErrorString = errorString;
            String finalReturnString = returnString;
            handler.post(() -> {
                loadingDialog.dismiss();
                if (!finalSuccess) {
                    onCheckOrderPickingListener.onError(finalErrorString);
                } else {
                    onCheckOrderPickingListener.onSuccess(finalReturnString);
                }
            });
        });
        executor.shutdown();
    }

    public interface OnCheckOrderPickingListener {
        void onSuccess(String value);
        void onError(String value);
    }
}
