/*
 * Asks the user for credentials and runs a login: the last saved login, and its password when
 * saving passwords is enabled, prefill the dialog, and its confirm callback starts a LoginExecutor
 * that calls the listener only after the token request succeeds.
 */
package by.evmetia.tsd.ui.obmen.http;

import android.content.Context;

import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.interfaces.OnSuccessListener;
import by.evmetia.tsd.ui.global.extentions.DialogExtentions;
import by.evmetia.tsd.ui.obmen.LoggedUser;

import org.apache.commons.lang3.StringUtils;

public class HttpObmen {

	private Context mContext;
	public String errorString = "";

	public HttpObmen(Context context) {
		this.mContext = context;
	}

	public void login(final OnSuccessListener listener) {

		String login = null;
		String pass = null;

		LoggedUser savedLUser = Preferences.online.lastLoggedUser;

		// A missing or blank saved login leaves both fields null, even if a password was saved, so
		// the dialog opens empty.
		if (savedLUser != null && !StringUtils.isBlank(savedLUser.login)) {
			login = savedLUser.login;
			if (Preferences.online.saveLastPass && !StringUtils.isBlank(savedLUser.pass)) {
				pass = savedLUser.pass;
			}
		}

		DialogExtentions.dialogWithLogin(mContext, login, pass, (dialog, login1, pass1) -> {
			new LoginExecutor(mContext, login1, pass1).execute(() -> {
				if (listener != null) {
					listener.onSuccess();
				}
			});
		});
	}
}
