/*
 * Asks the server about one lot off the main thread and hands the first reply string back on the
 * main thread. execute shows a LoadingDialog, runs the request on a fresh single-thread executor,
 * and posts the outcome through a Handler on the main looper. That posted code dismisses the
 * dialog and calls onError or onSuccess, never both.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LotInfoExecutor {

    public interface OnLotInfoListener {
        void onSuccess(String value);
        void onError(String message);
    }

    public void execute(Context context, String lot, OnLotInfoListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setText(R.string.query);
        loadingDialog.show();

        executor.execute(() -> {
            boolean hasError = false;
            String errorMessage = "";
            String result = null;

            Client client = new Client();

            try {
                if (client.openConnection()) {
                    Packet packet = new Packet();

                    // The lot is the only argument. An empty reply makes get(0) throw, and the
                    // catch turns that into onError.
                    packet.idc = 16;
                    packet.data.add(lot);

                    if (client.writePacket(packet)) {
                        result = packet.data.get(0);
                        client.closeConnection();
                    } else {
                        client.closeConnection();
                        hasError = true;
                        errorMessage = client.errorString;
                    }
                } else {
                    hasError = true;
                    errorMessage = client.errorString;
                }
            } catch (Exception e) {
                client.closeConnection();
                hasError = true;
                errorMessage = e.getMessage();
            }

            // Copied into effectively final locals so the main-thread lambda can capture them.
            boolean finalHasError = hasError;
            String finalErrorMessage = errorMessage;
            String finalResult = result;
            handler.post(()-> {
                loadingDialog.dismiss();
                if (finalHasError) {
                    listener.onError(finalErrorMessage);
                } else {
                    listener.onSuccess(finalResult);
                }
            });
        });
        // shutdown lets the submitted task finish and then ends its thread, so each call uses its
        // own short-lived executor.
        executor.shutdown();
    }
}
