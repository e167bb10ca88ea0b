/*
 * Asks the server to check a unit load id through Client. The socket work runs on a single-use
 * background thread, and the outcome is delivered to the listener on the main thread. The reply's
 * contents are not read: only whether the exchange succeeded matters, and onError receives the
 * Client's or the exception's message.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CheckUnitLoadExecutor {

    public void execute(Context context, String idUnitLoad, final OnCheckUnitLoadListener onCheckUnitLoadListener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setText(R.string.check_unitload);
        loadingDialog.show();

        executor.execute(() -> {
            Client client = new Client();
            String errorString = "";
            boolean success = true;
            try {
                if (client.openConnection()) {
                    Packet packet = new Packet();
                    packet.idc = '\u0011';
                    // Read timeout in milliseconds. readPacket sets it as the socket timeout and
                    // fails with a no-answer error once more than 30 s pass between received
                    // bytes.
                    packet.timeout = 30000;
                    packet.data.add(idUnitLoad);

                    success = client.writePacket(packet);

                    if (!success) {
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
            handler.post(() -> {
                loadingDialog.dismiss();
                if (!finalSuccess) {
                    onCheckUnitLoadListener.onError(finalErrorString);
                } else {
                    onCheckUnitLoadListener.onSuccess();
                }
            });
        });
        // shutdown lets the already submitted task finish and then ends the thread, so no idle
        // thread is left behind after each call.
        executor.shutdown();
    }

    public interface OnCheckUnitLoadListener {
        void onSuccess();
        void onError(String value);
    }

}
