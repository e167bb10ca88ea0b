/*
 * Sends the chosen stock to the server off the main thread and reports only whether the request
 * went through. It shows a LoadingDialog, runs the request on a fresh single-thread executor, and
 * posts the outcome to the main thread. There the dialog is dismissed and onSuccess or onError is
 * called; no reply data is read.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StockExecutor {

    public interface OnRequestStockListener {
        void onSuccess();
        void onError(String message);
    }

    public void execute(Context context, String stock, OnRequestStockListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setText(R.string.request_stock);
        loadingDialog.show();

        executor.execute(() -> {
            boolean hasError = false;
            String errorMessage = "";

            Client client = new Client();

            try {
                if (client.openConnection()) {
                    Packet packet = new Packet();

                    packet.idc = 14;
                    packet.data.add(stock);
                    // Sets the same 5000 that Packet already uses as its default.
                    packet.timeout = 5000;

                    if (client.writePacket(packet)) {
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
            handler.post(()-> {
                loadingDialog.dismiss();
                if (finalHasError) {
                    listener.onError(finalErrorMessage);
                } else {
                    listener.onSuccess();
                }
            });
        });
        // shutdown does not cancel the submitted task; the thread ends once the task has run.
        executor.shutdown();
    }
}
