/*
 * Wraps an AlertDialog that shows a growing HTML log of status lines, a busy indicator and a
 * progress bar. newMessage, replaceMessage, newMessageError and setProgress only pack their
 * arguments into a Bundle and send a Message. A Handler on the main looper then edits the
 * accumulated text and the views, which is why LoginExecutor can call these methods from its
 * background step. show, setCancelable and dismiss act on the dialog directly. The OK button is
 * hidden by show and shown again by setCancelable(true), so the caller decides when the user may
 * close the dialog.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

public class ProcessDialog {
    /**
     * Values of Message.what that choose how handleMessage changes the text.
     */
    final int MESSAGE_REPLACE = 0;
    final int MESSAGE_NEW = 1;
    final int MESSAGE_APPEND = 2;
    final int MESSAGE_PROGRESS = 3;

    private Context context;
    public AlertDialog dialog;
    private View dialogView;
    private ProgressBar progressBar;
    private ProgressBar processIndicator;
    /**
     * The accumulated HTML shown in the message view; each MESSAGE_NEW adds one line to it.
     */
    private String message = "";

    //Для отображения сообщений в окне состояния
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Every message first resets the progress bar to 0, so a new text line clears earlier
            // progress.
            progressBar.setProgress(0);
            //Параметры
            boolean process = data.getBoolean("process", false);
            String message = data.getString("message", "");
            String color = data.getString("color", "");

            // The busy indicator follows the process flag of every message. Progress and error
            // messages carry no flag, so they hide it.
            processIndicator.setVisibility((process) ? View.VISIBLE : View.INVISIBLE);
            TextView textControl;

            switch (msg.what) {
                // Discards the accumulated log and keeps only the new line.
                case MESSAGE_REPLACE:
                    progressBar.setVisibility(View.GONE);

                    textControl = (TextView) dialogView.findViewById(R.id.message);
                    if (!color.isEmpty())
                        message = String.format("<font color=%s>%s</font>", color, message);

                    ProcessDialog.this.message = "&nbsp;&nbsp;" + message;

                    if (!color.isEmpty())
                        message =  String.format("<font color=%s>%s</font>", color, message);

                    ProcessDialog.this.message = "-&nbsp;&nbsp;" + message;
                    break;
                case MESSAGE_NEW:
                    progressBar.setVisibility(View.GONE);

                    textControl = (TextView) dialog.findViewById(R.id.message);
                    // A break is added only when there is earlier text, so two calls give
                    // "-&nbsp;&nbsp;A<br>-&nbsp;&nbsp;B".
                    if (!ProcessDialog.this.message.isEmpty())
                        ProcessDialog.this.message = ProcessDialog.this.message + "<br>";

                    ProcessDialog.this.message = ProcessDialog.this.message + "-&nbsp;&nbsp;";
                    // A color, when given, wraps only the new text in a font tag, so the dash
                    // prefix keeps the default color.
                    if (!color.isEmpty())
                        message =  String.format("<font color=%s>%s</font>", color, message);

                    ProcessDialog.this.message = ProcessDialog.this.message + message;
                    break;
                case MESSAGE_APPEND:
                    progressBar.setVisibility(View.GONE);

                    textControl = (TextView) dialog.findViewById(R.id.message);
                    if (!color.isEmpty())
                        message = String.format("<font color=%s>%s</font>", color, message);

                    // Continues the current line with no break.
                    ProcessDialog.this.message = ProcessDialog.this.message + "&nbsp;&nbsp;" + message;
                    break;
                case MESSAGE_PROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    int progress = data.getInt("progress");

                    progressBar.setProgress(progress);

                    // Returns before setText, so progress updates leave the message text
                    // unchanged.
                    return;
                default:
                    return;
            }

            // Legacy HTML mode renders the font tags and the &nbsp; entities.
            textControl.setText(HtmlCompat.fromHtml(ProcessDialog.this.message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    };

    /**
     * title is a string resource id, or null for a dialog without a title.
     */
    public ProcessDialog(Context context, Integer title) {
        this.context = context;
        String dialogTitle = null;

        if (title != null) {
            dialogTitle = context.getString(title);
        }

        AlertDialog.Builder builder = DialogExtentions.builder(context, dialogTitle, null);

        builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
            dialog.dismiss();
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_task, null);
        builder.setView(dialogView);

        dialog = builder.create();
        // The dialog starts non-cancelable; setCancelable toggles this together with the OK
        // button.
        dialog.setCancelable(false);

        processIndicator  = dialogView.findViewById(R.id.process);
        progressBar = dialogView.findViewById(R.id.progress);

        processIndicator.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    protected void newMessage(int id, boolean process) {
        newMessage(context.getString(id), process);
    }

    protected void newMessage(String message, boolean process) {
        Message msg = messageHandler.obtainMessage(MESSAGE_NEW);

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("process", process);
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    protected void replaceMessage(String message, boolean process) {
        Message msg = messageHandler.obtainMessage(MESSAGE_REPLACE);

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("process", process);
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    protected void newMessageError(String message) {
        Message msg = messageHandler.obtainMessage(MESSAGE_NEW);

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        // Error lines are always new lines in a fixed font color, and the busy indicator is hidden
        // because no process flag is sent.
        bundle.putString("color", "#DC143C");
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    public void show(){
        dialog.show();
        // getButton returns a button only after the dialog is shown, hence the lookup after show
        // and the null check.
        View buttonOK = dialog.getButton(Dialog.BUTTON_POSITIVE);

        if (buttonOK != null) {
            buttonOK.setVisibility(View.INVISIBLE);
        }
    }

    public void setCancelable(boolean value) {
        if (dialog != null) {
            dialog.setCancelable(value);
            // Expects that show was called already, because the button lookup here has no null
            // check.
            dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void setProgress(int value) {
        // LoginExecutor passes a percentage from 0 to 100; a new text message resets the bar to 0
        // and hides it.
        Message msg = messageHandler.obtainMessage(MESSAGE_PROGRESS);

        Bundle bundle = new Bundle();
        bundle.putInt("progress", value);
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
