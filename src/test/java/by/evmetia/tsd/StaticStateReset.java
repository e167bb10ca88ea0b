package by.evmetia.tsd;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Module;
import by.evmetia.tsd.global.Opt;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.Voices;
import by.evmetia.tsd.global.helpers.Helpers;
import by.evmetia.tsd.ui.documents.DocumentItemsActivity;
import by.evmetia.tsd.ui.main.MainActivity;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Drops the app's singletons before each test's App starts (registered in META-INF/services):
 * Robolectric keeps static state between the tests of one JVM, and the app keeps its database,
 * scanner helper, folders and user in statics, as a process does.
 */
public class StaticStateReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        if (DB.getInstance() != null)
            DB.getInstance().close();
        for (Class<?> singleton : new Class<?>[]{Helpers.class, Voices.class, Opt.class, Dirs.class, DB.class})
            drop(singleton, "sInstance");
        drop(MainActivity.class, "instance");
        DocumentItemsActivity.instance = null;
        if (read(App.class, "instance") != null) { // an earlier test has started the app and its settings
            Preferences.online = new Preferences.Online();
            Preferences.module = new Module();
            Preferences.documentEntity = null;
        }
    }

    private static Object read(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field value = owner.getDeclaredField(field);
            value.setAccessible(true);
            return value.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void drop(Class<?> singleton, String field) {
        try {
            java.lang.reflect.Field instance = singleton.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
