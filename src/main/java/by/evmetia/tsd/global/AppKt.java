/*
 * Static accessor that returns the Application instance held by App.Companion.
 */
package by.evmetia.tsd.global;

import android.app.Application;

public abstract class AppKt {
    public static final Application getApp() {
        return App.Companion.getInstance();
    }
}
