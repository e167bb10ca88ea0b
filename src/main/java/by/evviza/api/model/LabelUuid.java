/*
 * Wraps a uuid string in a single private field named label.
 */
package by.evviza.api.model;

import android.support.annotation.Keep;

@Keep
public class LabelUuid {

    private String label;

    public LabelUuid(String uuid) {
        this.label = uuid;
    }
}
