/*
 * Non-cancelable modal with one line of text that any thread can change. setText posts a message
 * to a main-looper Handler, which looks up the TextView in the view inflated by show, so show must
 * have run before that message is handled. dismiss does nothing until show has created the dialog.
 */
package by.evmetia.tsd.ui.global.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import by.evmetia.tsd.R;

public class LoadingDialog {
    final int MESSAGE_TEXT = 0;
    View dialogView;
    AlertDialog dialog = null;
    Context context;
    /**
     * Bound to the main looper, so the TextView is only touched on the UI thread, whichever thread
     * called setText.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message message) {
            Bundle bundle = message.getData();

            // A missing "text" key gives an empty string, not null.
            String messageStr = bundle.getString("text", "");

            switch (message.what) {
                case MESSAGE_TEXT:
                    TextView textView = dialogView.findViewById(R.id.textView);
                    textView.setText(messageStr);
                    break;
            }
        }
    };

    public void setText(@StringRes Integer resource) {
        setText(context.getString(resource));
    }

    public void setText(@NonNull String text) {
        Message msg = messageHandler.obtainMessage(MESSAGE_TEXT);
        Bundle bundle = new Bundle();

        bundle.putString("text", text);
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    public LoadingDialog(@NonNull Context context) {
        this.context = context;
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // Each show call inflates a new view and builds a new dialog, replacing both fields, so
        // later text updates go to the newest dialog.
        dialogView = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        builder.setView(dialogView);
        // Back presses and outside touches do not close it; only dismiss does.
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }
}
