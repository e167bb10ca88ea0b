/*
 * Logs a user in to the exchange server on a background task, then downloads the server-side
 * settings into shared preferences. onPreExecute shows a non-cancelable ProcessDialog and creates
 * the one Client that both request steps share. doInBackground runs requestToken and, only if it
 * succeeds, requestPreferences. onPostExecute closes the connection, makes the dialog cancelable,
 * and then either shows errorString in red or shows a toast, dismisses the dialog and calls the
 * listener. The steps report failure through errorString rather than exceptions, and they store
 * the token, the logged user, the module and the permission bits in static Preferences state.
 */
package by.evmetia.tsd.ui.obmen.lsfusion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import by.brivenor.StopWatch;
import by.brivenor.async.Executor;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.Opt;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.SimpleArrayList;
import by.evmetia.tsd.global.helpers.Helpers;
import by.evmetia.tsd.global.interfaces.OnSuccessListener;
import by.evmetia.tsd.ui.obmen.LoggedUser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginExecutor extends Executor {
    private String login = "";
    private String pass = "";
    /**
     * context, client and dialog are set before the background work starts, and both request steps
     * and onPostExecute use them, so onPreExecute must have run first.
     */
    private Context context;
    private Client client;
    private ProcessDialog dialog;
    /**
     * Set by whichever step fails; onPostExecute shows it only when the result is false.
     */
    private String errorString = "";
    private OnSuccessListener listener;
    org.apache.log4j.Logger logger = Logger.getLogger(getClass());

    public LoginExecutor(Context context, String login, String pass) {
        this.context = context;
        this.login = login;
        this.pass = pass;
    }

    @Override
    protected Boolean doInBackground() {
        // Settings are fetched only after a token was obtained, so a failed login returns false
        // without a second request.
        if (requestToken()) {
            return requestPreferences();
        }

        return false;
    }

    public void execute(OnSuccessListener listener) {
        // Stored before the task starts so onPostExecute can see it; null is allowed and only
        // skips the success callback.
        this.listener = listener;
        super.execute();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Запрос на отключение
        client.closeConnection();
        dialog.setCancelable(true);

        // Вывести сообщение об ошибке
        if (!result) {
            // Any failure clears the token, including one saved by a successful requestToken when
            // requestPreferences fails later.
            Preferences.online.token = "";
            dialog.newMessageError(errorString);
            return;
        }

        // Закрыть диалог
        Toast.makeText(context, context.getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
        dialog.dismiss();

        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog and Client are created here on the UI thread, before the background work can
        // touch them.
        dialog = new ProcessDialog(context, R.string.authorization);
        dialog.show();
        dialog.setCancelable(false);
        client = new Client();
        super.onPreExecute();
    }

    // Загрузить настройки
    protected boolean requestPreferences() {
        // Информировать пользователя
        dialog.newMessage(R.string.read_preferences, true);

        // Подключится к серверу
        if (!client.openConnection()) {
            errorString = client.errorString;
            return false;
        }

        // Сформировать пакет
        Packet packet = new Packet();
        // The first element of the reply is the byte length of the settings file, and the file
        // bytes then follow on the same socket.
        packet.idc = 11;
        // Raised from the Packet default of 5000 to 30000.
        packet.timeout = 30000;

        // Отправить пакет на сервер
        if (!client.writePacket(packet)) {
            // If the write fails with error code 112, the method returns success and downloads no
            // settings; any other code fails with the client's message.
            boolean result = true;

            if (client.error != 112) {
                errorString = client.errorString;
                result = false;
            }

            client.closeConnection();

            return result;
        }

        // Получить параметры соединения
        long size = Long.valueOf(packet.data.get(0));

        // Сохранить параметры в файл
        String fileName = Dirs.getInstance().temp + "preferences.json";

        // Opening with false truncates any earlier preferences.json instead of appending to it.
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileName, false)) {

            int readCount;
            int percent;
            long downLen = 0;
            byte[] buf = new byte[4096]; // Даем на чтение/запись 4 кбайта за один раз
            StopWatch sw = new StopWatch();
            sw.start();

            // Входной поток
            InputStream socketInputStream = client.socket().getInputStream();
            // Чтение байтов и запись их в файл
            while (fileOutputStream.getChannel().size() != size) {
                // The stopwatch is reset whenever bytes are waiting or have just been read, so the
                // 10000 ms limit counts only silence, not the total download time.
                if (socketInputStream.available() > 0) {
                    sw.reset();
                }

                if (sw.getElapsedTimeMillis() > 10000L) {
                    client.closeConnection();
                    fileOutputStream.close();
                    errorString = context.getString(R.string.timeout);
                    return false;
                }

                //  Считываем байты из входного потока
                readCount = socketInputStream.read(buf, 0, buf.length);

                // read may return fewer bytes than the buffer holds, or a non-positive count; then
                // nothing is written and the loop checks the timeout again.
                if (readCount <= 0) {
                    continue;
                }

                sw.reset();
                fileOutputStream.write(buf, 0, readCount);
                downLen += readCount;

                // Computed as a long before the cast, e.g. 8192 of 16384 bytes gives 819200 /
                // 16384 = 50; ProcessDialog receives values from 0 to 100.
                percent = (int)((downLen * 100) / size);
                this.dialog.setProgress(percent);
            }

            fileOutputStream.close();
            fileOutputStream.close();
            client.closeConnection();
        } catch (IOException error) {
            errorString = error.getMessage();
            client.closeConnection();
            return false;
        }

        // Записать файл в хранилище
        try {
            File file = new File(fileName);

            if (!file.exists()) {
                errorString = context.getString(R.string.file_not_found) + ", " + fileName;
                return false;
            }

            FileInputStream fileInputStream = new FileInputStream(file);
            dialog.newMessage(R.string.write_preferences, true);

            SharedPreferences.Editor editor = Preferences.getSharedPreferences().edit();

            String jsonString;
            try {
                jsonString = IOUtils.toString(fileInputStream);
            } finally {
                fileInputStream.close();
            }
            // The file must hold a JSON array; only its first object is read, and each of its keys
            // becomes one preference entry.
            JSONObject json = new JSONArray(jsonString).getJSONObject(0);
            Iterator<String> rowIterator = json.keys();

            while (rowIterator.hasNext()) {
                String key = rowIterator.next();
                Object value = json.get(key);

                // JSON null is stored as a null string and strings and booleans keep their types;
                // any other value, such as a number, is stored through getString.
                if (json.isNull(key)) {
                    editor.putString(key, null);
                    continue;
                }

                if (value instanceof String) {
                    editor.putString(key, json.getString(key));
                    continue;
                }

                if (value instanceof Boolean) {
                    editor.putBoolean(key, json.getBoolean(key));
                    continue;
                }

                editor.putString(key, json.getString(key));
            }

            // commit writes synchronously and finishes before the preferences are read again
            // below.
            editor.commit();

            // Перечитать опции программы
            Preferences.readPreferences();

            // Options are reloaded from the general options value that was just re-read.
            Opt.getInstance().load(Preferences.general.options);

            return true;
        } catch (IOException error) {
            errorString = error.getMessage();
        } catch (JSONException e) {
            errorString = e.getMessage();
        }

        return false;
    }

    // Запросить токен
    protected boolean requestToken() {
        // Информировать пользователя
        dialog.replaceMessage(context.getString(R.string.authorization), true);

        // Подключится к серверу
        if (!client.openConnection(5000)) {
            errorString = client.errorString;
            return false;
        }

        // Сформировать пакет
        Packet packet = new Packet();
        // Request arguments are positional: login, password, device id, three fixed fields, then
        // device maker and model. After writePacket, data holds the reply.
        packet.idc = 4;
        packet.data.add(login);
        packet.data.add(pass);
        packet.data.add(Helpers.getInstance().deviceHelper.DEVICE_ID);
        packet.data.add("1");
        packet.data.add("");
        packet.data.add("1.2.465");
        packet.data.add(App.deviceManufacturer + " " + App.deviceModel);
        packet.timeout = 10000;

        // Отправить пакет на сервер
        if (!client.writePacket(packet)) {
            errorString = client.errorString;
            client.closeConnection();
            return false;
        }

        // Токен (первый элемент) в журнал не выводим
        logger.info("data: " + packet.data.subList(Math.min(1, packet.data.size()), packet.data.size()));

        LoggedUser _loggedUser = new LoggedUser();
        _loggedUser.login = login;
        _loggedUser.pass = pass;

        // The token and the module name, elements 0 and 1, are read without a size check; the
        // later elements are optional and read only when present.
        String token = packet.data.get(0);

        Preferences.module = new by.evmetia.tsd.global.Module();
        Preferences.module.setName(packet.data.get(1));

        _loggedUser.module = Preferences.module;

        if (packet.data.size() > 2) {
            // Element 2 is a decimal long whose bit i becomes bit i of the BitSet; for example,
            // "5" sets bits 0 and 2.
            long bits = Long.valueOf(packet.data.get(2));
            Preferences.online.bits =  BitSet.valueOf(new long[] {bits});
        }

        if (packet.data.size() > 3) {
            _loggedUser.name = packet.data.get(3);
        }

        if (packet.data.size() > 4) {
            // Element 4 sets the current stock's value, but a stock marked main in element 5
            // replaces the whole stock entity.
            _loggedUser.stock.value = packet.data.get(4);
        }

        // The list is always recreated, so a reply without element 5 leaves it empty.
        _loggedUser.stocks = new SimpleArrayList();

        if (packet.data.size() > 5) {
            String stocksString = packet.data.get(5);
            SimpleArrayList stocks = new SimpleArrayList();

            try {
                // Element 5 is a JSON array of objects with id, name and main; a parse error is
                // only logged, and the stocks read before it are kept.
                JSONArray jsonArray = new JSONArray(stocksString);

                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    SimpleEntity item = new SimpleEntity();

                    item.key = jsonObject.getString("id");
                    item.value = jsonObject.getString("name");

                    // Основной склад назначим текущим
                    if (jsonObject.getBoolean("main")) {
                        _loggedUser.stock = item;
                    }

                    stocks.add(item);
                }
            } catch (JSONException e) {
                logger.error(e);
            }

            // перепишем в алфавитный порядок
            List<SimpleEntity> sortedList = stocks.stream()
                    .sorted(Comparator.comparing(SimpleEntity::getValue))
                    .collect(Collectors.toList());

            _loggedUser.stocks.addAll(sortedList);
        }

        // The current user and the last user refer to the same object.
        Preferences.online.loggedUser = _loggedUser;
        Preferences.online.lastLoggedUser = _loggedUser;

        client.closeConnection();
        // The token is published only after the connection is closed, and onPostExecute clears it
        // if a later step fails.
        Preferences.online.token = token;

        // Поместим последнего пользователя в настройки приложения
        String serializedLoggedUser = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // If serialization fails, the error is only logged and null is saved under
            // LastLoggedUser.
            serializedLoggedUser = objectMapper.writeValueAsString(Preferences.online.loggedUser);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // Written to the application's default shared preferences and committed synchronously.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("LastLoggedUser", serializedLoggedUser);
        ed.commit();

        return true;
    }
} // !LoginExecutor class
