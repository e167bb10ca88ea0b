/*
 * Shows and hides the soft keyboard through InputMethodManager. The View-based methods post their
 * work to run 200 ms later on the view's queue, so they return before the keyboard changes. The
 * Activity variant acts at once against whichever view currently has focus. setHideKeyboardMode
 * instead sets the window's soft input mode so the keyboard starts hidden.
 */
package by.brivenor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardUtils {

    //спрятать клавиатуру с задержкой
    public static void hideKeyboard(View view, Context context) {
        // The window token is read when the delayed task runs, not at call time.
        view.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }, 200);
    }

    //расставить фокус и показать клавиатуру
    public static void initFocusAndShowKeyboard(View view, Context context) {
        // Focus is requested immediately so that the view is already focused when the delayed
        // showSoftInput runs; SHOW_IMPLICIT marks the request as not made directly by the user.
        view.requestFocus();

        view.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // Does nothing when the input method is inactive or no view holds focus, since there
            // is then no window token to hide against.
            if (inputManager.isActive() && activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

            }
        }
    }

    public static void setHideKeyboardMode(Window window) {
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        }
    }
}
