package by.evmetia.tsd.ui.obmen.http;

import android.content.Context;
import android.widget.Toast;

import by.brivenor.async.Executor;
import by.evmetia.tsd.R;
import by.evmetia.tsd.api.data.Api;
import by.evmetia.tsd.api.data.Service;
import by.evmetia.tsd.global.Logger;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.interfaces.OnSuccessListener;
import by.evmetia.tsd.ui.global.dialogs.ProcessDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginExecutor extends Executor {

	private Context context;
	private ProcessDialog pDialog;
	private String login = "";
	private String pass = "";
	private OnSuccessListener listener;
	private String errorString = "";
	org.apache.log4j.Logger log = Logger.getLogger(getClass());

	public LoginExecutor(Context context, String login, String pass) {
		this.context = context;
		this.login = login;
		this.pass = pass;
	}

	/**
	 * Stores the listener before starting, so onPostExecute can call it on success.
	 */
	public void execute(OnSuccessListener listener) {
		this.listener = listener;
		execute();
	}

	@Override
	protected Boolean doInBackground() {

		if (!requestToken()) {
			return false;
		}

		return true;
	}

	@Override
	protected void onPreExecute() {

		pDialog = new ProcessDialog(context, R.string.authorization);
		pDialog.show();
		pDialog.setCancelable(false);

		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {

		pDialog.setCancelable(true);
		if (result == false) {
			Preferences.online.token = "";
			pDialog.newMessageError(errorString);
		} else {
			Toast.makeText(context, context.getString(R.string.login_successful), Toast.LENGTH_SHORT).show();

			pDialog.dismiss();
			if (listener != null) {
				listener.onSuccess();
			}
		}
	}

	/**
	 * Relies on pDialog, which onPreExecute creates. A 4xx reply is parsed as JSON and its
	 * "message" field is shown. Any other failure code shows the HTTP reason phrase, and I/O or
	 * JSON parse errors show the exception message.
	 */
	protected boolean requestToken() {
		pDialog.replaceMessage(context.getString(R.string.authorization), true);
		Service service = new Service(Preferences.online.server, 10000);
		Api api = service.getApi();

		Call<String> call;
		Response<String> response;
		try {

			call = api.auth(login, pass, "", "", "");
			response = call.execute();

			if (response.isSuccessful()) {
				Preferences.online.token = response.body();
				return true;
			}

			if (response.code() >= 400 && response.code() <= 499) {
				JSONObject errorJson = new JSONObject(response.errorBody().string());
				pDialog.newMessage(errorJson.getString("message"));
			} else {
				pDialog.newMessage(response.message());
			}

			return false;

		} catch (IOException | JSONException e) {
			pDialog.newMessage(e.getMessage());
		}
		return false;
	}
}
