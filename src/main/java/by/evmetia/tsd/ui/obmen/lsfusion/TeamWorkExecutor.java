/*
 * Runs one request over a Client connection and passes the outcome to an OnTeamWorkListener.
 * onPreExecute shows a LoadingDialog and creates the Client. doInBackground sends a Packet holding
 * the command code and the optional JSON, then reads the reply into baos. onPostExecute closes the
 * connection, dismisses the dialog and makes the listener call. errorString and baos are written
 * in the background step and read in the final step.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.text.TextUtils;

import by.brivenor.StopWatch;
import by.brivenor.async.Executor;
import by.brivenor.extentions.StringExtentionsKt;
import by.evmetia.tsd.R;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.ui.global.dialogs.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class TeamWorkExecutor extends Executor {

    private final Context context;
    private final String json;
    private final String commandType;
    private Client client;
    private OnTeamWorkListener listener;
    private String errorString;
    private ByteArrayOutputStream baos = null;
    /**
     * Default packet timeout in milliseconds, which the five-argument constructor replaces.
     */
    private int timeout = 30 * 1000;
    private Integer messageResource;
    private LoadingDialog dialog;

    org.apache.log4j.Logger logger = Logger.getLogger(getClass());

    /**
     * When a listener is set, each run calls exactly one of these; onError gets the title first
     * and an optional message second.
     */
    public interface OnTeamWorkListener {
        void onError(String errorTitle, String errorMessage);
        void onSuccess(ByteArrayOutputStream baos);
    }

    public TeamWorkExecutor(Context context, String commandType, String json, Integer messageResource) {
        super();
        this.context = context;
        this.commandType = commandType;
        this.json = json;
        this.messageResource = messageResource;
    }

    public TeamWorkExecutor(Context context, String commandType, String json, Integer messageResource, int timeout) {
        this(context, commandType, json, messageResource);
        this.timeout = timeout;
    }

    /**
     * Returns false with errorString set on any failure; client is created in onPreExecute, which
     * has to run first.
     */
    @Override
    protected Boolean doInBackground() {
        try {

            if (!client.openConnection()) {
                this.errorString = client.errorString;
                return false;
            }

            Packet packet = new Packet();

            packet.idc = '\r';

            // The packet carries the command code first and the JSON body second, and the body is
            // left out when json is null or empty.
            packet.data.add(commandType);
            packet.timeout = timeout;

            if (!TextUtils.isEmpty(json)) {
                packet.data.add(json);
            }

            if (!client.writePacket(packet)) {
                this.errorString = client.errorString;
                client.closeConnection();
                return false;
            }

            // After writePacket, the first item of packet.data is parsed as the reply length in
            // bytes. A value of zero or less skips reading, so baos stays null and onSuccess
            // receives null.
            int size = StringExtentionsKt.parseInt(packet.data.get(0));

            if (size > 0) {
                try {
                    int length;
                    byte[] buffer = new byte[4096];
                    StopWatch stopWatch = new StopWatch();
                    stopWatch.start();
                    // The initial capacity is at most 4096; for a size of 10000 it starts at 4096
                    // and grows while the loop reads until 10000 bytes have arrived.
                    baos = new ByteArrayOutputStream(Math.min(size, buffer.length));
                    InputStream is = client.socket().getInputStream();
                    while (baos.size() < size) {

                        if (is.available() > 0) // Проверка на наличие данных во сокете
                            stopWatch.reset();

                        // The stopwatch resets whenever bytes are waiting, so the 10 second limit
                        // counts only the time since data was last available, not the whole
                        // transfer.
                        if (stopWatch.getElapsedTimeMillis() > 10 * 1000) {
                            client.closeConnection();
                            errorString = context.getString(R.string.timeout);
                            return false;
                        }

                        length = is.read(buffer, 0, buffer.length);
                        if (length > 0) {
                            baos.write(buffer, 0, length);
                        }
                    }
                    client.closeConnection();
                } catch (IOException e) {
                    errorString = e.getMessage();
                    client.closeConnection();
                    return false;
                }
            }

            client.closeConnection();
        } catch (Exception e) {
            errorString = e.getMessage();
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {

        this.dialog = new LoadingDialog(context);
        this.dialog.setText(messageResource == null ? R.string.request_process : messageResource);
        this.dialog.show();

        client = new Client();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        client.closeConnection();

        this.dialog.dismiss();

        // On failure the listener gets errorString as the title and no message.
        if (!aBoolean) {
            if (listener != null) {
                listener.onError(errorString, null);
            }
        } else {
            if (baos != null) {
                try {
                    // A reply that parses as JSON with an "error" key is reported as an error; a
                    // reply that is not JSON is swallowed by the catch and passed on as success.
                    JSONObject jsonObject = new JSONObject(baos.toString());
                    if (jsonObject.has("error")) {
                        if (listener != null) {
                            String error = jsonObject.getString("error");
                            // An error of the form "A;B" becomes title "B" and message "A"; any
                            // other number of parts sends the whole text as the title.
                            String[] errors = TextUtils.split(error, ";");
                            if (errors == null || errors.length != 2) {
                                if (listener != null) {
                                    listener.onError(error, null);
                                }
                            } else if (listener != null){
                                listener.onError(errors[1], errors[0]);
                            }
                        }

                        return;
                    }
                } catch (Exception ignored) {
                }
            }

            if (listener != null) {
                listener.onSuccess(baos);
            }
        }
    }

    /**
     * Stores the listener before starting, since onPostExecute reads it.
     */
    public void execute(OnTeamWorkListener listener) {
        this.listener = listener;
        execute();
    }

}
