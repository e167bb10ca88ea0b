/*
 * Carries a label identifier in one private field with no getter; @Keep preserves it for
 * reflection-based serialization.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

@Keep
public class LabelUuid {
    private String label;

    public LabelUuid(String label) {
        this.label = label;
    }
}
