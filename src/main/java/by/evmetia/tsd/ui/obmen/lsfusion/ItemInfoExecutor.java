package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ItemInfoExecutor {
    public void execute(Context context, String idItem, String idItemModel, final OnItemInfoListener onItemInfoListener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setText(R.string.query);
        loadingDialog.show();



        executor.execute(() -> {
            Client client = new Client();
            String errorString = "";
            String returnString = "";
            boolean success = true;
            try {
                if (client.openConnection()) {
                    Packet packet = new Packet();
                    packet.idc = '\u0007';

                    packet.data.add(idItem);
                    packet.data.add(idItemModel);
                    success = client.writePacket(packet);

                    if (success) {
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
                    onItemInfoListener.onError(finalErrorString);
                } else {
                    onItemInfoListener.onSuccess(finalReturnString);
                }
            });
        });
        executor.shutdown();
    }

    public interface OnItemInfoListener {
        void onSuccess(String value);

        void onError(String value);
    }
}
