/*
 * Modal progress log for long work. Callers on any thread post messages to a main-looper Handler,
 * which updates an HTML log in the dialog's message view, a process spinner and a determinate
 * progress bar. The log text lives in the message field, and each handled message either starts a
 * new dash-prefixed line, appends to the current line or replaces the whole log. The constructor
 * builds the dialog and finds the two progress views. show hides the OK button, and setCancelable
 * shows or hides it together with cancelability.
 */
package by.evmetia.tsd.ui.global.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import static android.content.DialogInterface.BUTTON_POSITIVE;

@SuppressWarnings("unused")
public class ProcessDialog {
    /**
     * These are the Message.what codes; the handler's switch chooses the log operation by them.
     */
    final int MESSAGE_REPLACE = 0;
    final int MESSAGE_NEW = 1;
    final int MESSAGE_APPEND = 2;
    final int MESSAGE_PROGRESS = 3;
    public AlertDialog dialog;
    private View dialogView;
    /**
     * The accumulated HTML log. Because it starts empty, the first new line gets no leading break.
     */
    private String message = "";
    private Context context;
    private ProgressBar processIndicator;
    private ProgressBar progressBar;
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // Every message, text ones included, first resets the progress bar to 0.
            progressBar.setProgress(0);

            // Missing keys default to false and an empty string. A sender that omits "process"
            // therefore hides the spinner, and one that omits "color" leaves the text uncolored.
            boolean process = bundle.getBoolean("process", false);
            String message = bundle.getString("message", "");
            String color = bundle.getString("color", "");

            // INVISIBLE keeps the spinner's space in the layout, whereas the progress bar uses
            // GONE.
            processIndicator.setVisibility(process ? View.VISIBLE : View.INVISIBLE);

            switch (msg.what) {
                case MESSAGE_REPLACE:
                    progressBar.setVisibility(View.GONE);

                    TextView textView = dialogView.findViewById(R.id.message);
                    if (!color.isEmpty()) message = String.format("<font color=%s>%s</font>", color, message);
                    ProcessDialog.this.message = "&nbsp;&nbsp;" + message;
                    if (!color.isEmpty())
                        message = String.format("<font color=%s>%s</font>", color, message);
                    // The whole log becomes a single dash-prefixed line, so replacing it with
                    // "done" gives "-&nbsp;&nbsp;done".
                    ProcessDialog.this.message = "-&nbsp;&nbsp;" + message;
                    textView.setText(HtmlCompat.fromHtml(ProcessDialog.this.message, Html.FROM_HTML_MODE_LEGACY));
                    break;
                case MESSAGE_APPEND:
                    progressBar.setVisibility(View.GONE);

                    textView = dialog.findViewById(R.id.message);
                    // The color goes unquoted into a font tag: color "#DC143C" with text "x" gives
                    // <font color=#DC143C>x</font>.
                    if (!color.isEmpty()) message = String.format("<font color=%s>%s</font>", color, message);
                    // Adds to the current line with no break or dash: "a" followed by an append of
                    // "b" gives "-&nbsp;&nbsp;a&nbsp;&nbsp;b".
                    ProcessDialog.this.message += "&nbsp;&nbsp;" + message;
                    textView.setText(HtmlCompat.fromHtml(ProcessDialog.this.message, Html.FROM_HTML_MODE_LEGACY));
                    break;
                case MESSAGE_NEW:
                    progressBar.setVisibility(View.GONE);

                    textView = dialog.findViewById(R.id.message);
                    // A break is added only when the log is non-empty, so the first line has no
                    // leading break. Sending "a" then "b" gives
                    // "-&nbsp;&nbsp;a<br>-&nbsp;&nbsp;b".
                    if (!ProcessDialog.this.message.isEmpty()) ProcessDialog.this.message += "<br>";
                    ProcessDialog.this.message += "-&nbsp;&nbsp;";
                    if (!color.isEmpty()) message = String.format("<font color=%s>%s</font>", color, message);
                    ProcessDialog.this.message += message;
                    textView.setText(HtmlCompat.fromHtml(ProcessDialog.this.message, Html.FROM_HTML_MODE_LEGACY));
                    break;
                case MESSAGE_PROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    // getInt returns 0 when "progress" is absent.
                    int value = bundle.getInt("progress");
                    progressBar.setProgress(value);

                    break;
            }
        }
    };

    public ProcessDialog(@NonNull Context context, Integer title) {
        this.context = context;

        // A null title resource gives the builder a null title.
        AlertDialog.Builder builder = DialogExtentions.builder(context, title != null ? context.getString(title) : null, null);
        // OK only dismisses. show hides it, and only setCancelable(true) shows it again.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_task, null);
        builder.setView(dialogView);

        dialog = builder.create();
        // Starts non-cancelable, so back presses cannot close the log until setCancelable(true) is
        // called.
        dialog.setCancelable(false);

        processIndicator = dialogView.findViewById(R.id.process);
        progressBar = dialogView.findViewById(R.id.progress);
        processIndicator.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void newMessage(@StringRes int resource) {
        newMessage(context.getString(resource));
    }

    public void newMessageError(@StringRes int resource) {
        newMessageError(context.getString(resource));
    }

    public void newMessage(@StringRes int resource, boolean process) {
        newMessage(context.getString(resource), process);
    }

    public void newMessageError(@NonNull String message) {
        Message msg = messageHandler.obtainMessage(MESSAGE_NEW);
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        // Error lines take the same new-line path with a fixed color and no process flag, so they
        // also hide the spinner.
        bundle.putString("color", "#DC143C");
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    public void newMessage(@NonNull String message) {
        newMessage(message, false);
    }

    public void newMessage(@NonNull String message, boolean process) {
        Message msg = messageHandler.obtainMessage(MESSAGE_NEW);
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        bundle.putBoolean("process", process);
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    public void replaceMessage(@NonNull String message, boolean process) {
        Message msg = messageHandler.obtainMessage(MESSAGE_REPLACE);
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        bundle.putBoolean("process", process);
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
            // Call this only after show: AlertDialog.getButton returns null until the dialog has
            // been shown.
            dialog.getButton(BUTTON_POSITIVE).setVisibility(cancelable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void show() {
        dialog.show();
        // Hidden right after showing, so the user can only close the log once setCancelable(true)
        // brings the button back.
        View view = dialog.getButton(BUTTON_POSITIVE);
        if (view != null)
            view.setVisibility(View.INVISIBLE);
    }
}
