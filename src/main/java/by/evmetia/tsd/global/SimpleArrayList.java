/*
 * ArrayList of SimpleEntity with an extra lookup by key field, which returns null when nothing
 * matches.
 */
package by.evmetia.tsd.global;

import android.os.Build;

import by.evmetia.tsd.data.database.entity.SimpleEntity;

import java.util.ArrayList;

/**
 * Список SimpleEntity с перегруженным get по key
 */
public class SimpleArrayList extends ArrayList<SimpleEntity> {

    @SuppressWarnings("all")
    public SimpleEntity get(String key) {

        // On Android N and later a stream is used and any matching element is returned. Older
        // versions loop and return the first match. The key must not be null, because key.equals
        // is called on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return this.stream().filter(p -> key.equals(p.key)).findAny().orElse(null);
        else {

            for (SimpleEntity p : this)
                if (key.equals(p.key))
                    return p;

            return null;
        }
    }
}
