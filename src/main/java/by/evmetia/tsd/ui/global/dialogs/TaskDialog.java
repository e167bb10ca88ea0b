/*
 * AsyncTask base that wraps a subclass's background work in a progress-log dialog. The constructor
 * builds the dialog and a main-looper Handler. onPreExecute shows the dialog, hides OK and looks
 * up the spinner and progress bar; onPostExecute hides both and shows OK so the user can close the
 * log. Subclasses call the protected message and progress methods from doInBackground, and the
 * Handler applies them on the UI thread to the HTML log kept in mMessage.
 */
package by.evmetia.tsd.ui.global.dialogs;

import android.content.Context;
import android.os.AsyncTask;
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.text.HtmlCompat;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;

import static android.content.DialogInterface.BUTTON_POSITIVE;

@SuppressWarnings({"unused", "SameParameterValue"})
public abstract class TaskDialog extends AsyncTask<Void, Void, Boolean> {
    final int MESSAGE_REPLACE = 0;
    final int MESSAGE_NEW = 1;
    final int MESSAGE_APPEND = 2;
    final int MESSAGE_PROGRESS = 3;
    public AlertDialog mDialog;
    private Context mContext;
    private AlertDialog.Builder mBuilder;
    private LinearLayoutCompat mView;
    private ProgressBar mProcess;
    private ProgressBar mProgress;
    // The HTML log text. It starts empty, so the first line gets no leading break.
    private String mMessage = "";
    private Handler mMessageHandler;

    public TaskDialog(@NonNull Context context, Integer title) {
        // A null resource id gives a null title.
        createDialog(context, title != null ? context.getString(title) : null);
    }

    protected void newMessage(@StringRes int resource) {
        newMessage(mContext.getString(resource));
    }

    protected void newMessageError(@StringRes int resource) {
        newMessageError(mContext.getString(resource));
    }

    public TaskDialog(@NonNull Context context, String title) {
        createDialog(context, title);
    }

    protected void newMessage(@StringRes int resource, boolean process) {
        newMessage(mContext.getString(resource), process);
    }

    protected void newMessageError(@NonNull String message) {
        Message msg = mMessageHandler.obtainMessage(MESSAGE_NEW);
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        // Errors use the new-line path with a fixed font color and no process flag, which hides
        // the spinner.
        bundle.putString("color", "#DC143C");
        msg.setData(bundle);

        mMessageHandler.sendMessage(msg);
    }

    protected void newMessage(@NonNull String message) {
        newMessage(message, false);
    }

    protected void newMessage(@NonNull String message, boolean process) {
        Message msg = mMessageHandler.obtainMessage(MESSAGE_NEW);
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        bundle.putBoolean("process", process);
        msg.setData(bundle);

        mMessageHandler.sendMessage(msg);
    }

    // Shared by both constructors. It only builds objects and leaves mProcess and mProgress null,
    // so the Handler can only process messages after onPreExecute has assigned them.
    @SuppressWarnings("deprecation")
    private void createDialog(@NonNull Context context, String title) {
        mContext = context;

        mBuilder = DialogExtentions.builder(context, title, null);
        mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = (LinearLayoutCompat) inflater.inflate(R.layout.dialog_task, null);
        mBuilder.setView(mView);

        mDialog = mBuilder.create();
        mMessageHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                // Each message resets the progress bar to 0 before any branch runs.
                mProgress.setProgress(0);

                boolean process = bundle.getBoolean("process", false);
                String message = bundle.getString("message", "");
                String color = bundle.getString("color", "");

                // A missing "process" flag counts as false and hides the spinner.
                if (process)
                    mProcess.setVisibility(View.VISIBLE);
                else
                    mProcess.setVisibility(View.INVISIBLE);

                TextView textView;
                switch (msg.what) {
                    case MESSAGE_REPLACE:
                        mProgress.setVisibility(View.GONE);

                        textView = mDialog.findViewById(R.id.message);
                        if (!color.isEmpty())
                            message = String.format("<font color=%s>%s</font>", color, message);
                        // The whole log becomes one dash-prefixed line: replacing it with "done"
                        // gives "-&nbsp;&nbsp;done".
                        mMessage = "-&nbsp;&nbsp;" + message;
                        textView.setText(HtmlCompat.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
                        break;
                    case MESSAGE_APPEND:
                        mProgress.setVisibility(View.GONE);

                        textView = mDialog.findViewById(R.id.message);
                        if (!color.isEmpty())
                            message = String.format("<font color=%s>%s</font>", color, message);
                        // Adds to the current line with no break or dash: "a" followed by an
                        // append of "b" gives "-&nbsp;&nbsp;a&nbsp;&nbsp;b".
                        mMessage += "&nbsp;&nbsp;" + message;
                        textView.setText(HtmlCompat.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
                        break;
                    case MESSAGE_NEW:
                        mProgress.setVisibility(View.GONE);

                        textView = mDialog.findViewById(R.id.message);
                        // A break is added only when the log is non-empty. Sending "a" then "b"
                        // gives "-&nbsp;&nbsp;a<br>-&nbsp;&nbsp;b".
                        if (!mMessage.isEmpty()) mMessage += "<br>";
                        mMessage += "-&nbsp;&nbsp;";
                        if (!color.isEmpty())
                            message = String.format("<font color=%s>%s</font>", color, message);
                        mMessage += message;
                        textView.setText(HtmlCompat.fromHtml(mMessage, Html.FROM_HTML_MODE_LEGACY));
                        break;
                    case MESSAGE_PROGRESS:
                        // Shown for progress updates; the next text message hides it again and
                        // resets it to 0.
                        mProgress.setVisibility(View.VISIBLE);
                        int value = bundle.getInt("progress");
                        mProgress.setProgress(value);

                        break;
                }
            }
        };
    }

    protected void appendMessage(@NonNull String message) {
        // No "process" or "color" key is sent, so an append hides the spinner and leaves the text
        // uncolored.
        Message msg = mMessageHandler.obtainMessage(MESSAGE_APPEND);
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        msg.setData(bundle);

        mMessageHandler.sendMessage(msg);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread after doInBackground. The result is not checked, so success and
        // failure end the same way, with OK visible.
        mProcess.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.GONE);

        View view = mDialog.getButton(BUTTON_POSITIVE);
        if (view != null)
            view.setVisibility(View.VISIBLE);

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // show comes first because AlertDialog.getButton returns the OK button only after the
        // dialog has been shown.
        mDialog.show();
        View view = mDialog.getButton(BUTTON_POSITIVE);
        if (view != null)
            view.setVisibility(View.INVISIBLE);

        mProcess = mDialog.findViewById(R.id.process);
        mProgress = mDialog.findViewById(R.id.progress);

        // Both start hidden. A message with process set to true shows the spinner, and setProgress
        // shows the bar.
        mProcess.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.GONE);

        super.onPreExecute();
    }

    protected void replaceMessage(@NonNull String message, boolean process) {
        Message msg = mMessageHandler.obtainMessage(MESSAGE_REPLACE);
        Bundle bundle = new Bundle();

        bundle.putString("message", message);
        bundle.putBoolean("process", process);
        msg.setData(bundle);

        mMessageHandler.sendMessage(msg);
    }

    protected void setProgress(int progress) {
        // Posted like the text messages so that the bar is set on the UI thread.
        // ProgressBar.setProgress clamps the value to the bar's range.
        Message msg = mMessageHandler.obtainMessage(MESSAGE_PROGRESS);
        Bundle bundle = new Bundle();

        bundle.putInt("progress", progress);
        msg.setData(bundle);

        mMessageHandler.sendMessage(msg);
    }
}
