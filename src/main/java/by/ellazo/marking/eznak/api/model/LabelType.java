/*
 * Plain data holder for a label type: seven public fields that callers read and write directly,
 * plus a toString that renders them as a JSON-style string.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * All fields are boxed and stay null when no value is given.
 */
@Keep
public class LabelType {

    public Integer id;
    public String name;
    public String method;
    /**
     * is_bso and is_autotake are Boolean, so using one directly as an if condition throws when it
     * is null.
     */
    public Boolean is_bso;
    public Integer digits_count;
    public Integer letters_count;
    public Boolean is_autotake;

    @Override
    public String toString() {
        // Appends the fields in declaration order; a null field is printed as null rather than
        // skipped.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("id", this.id)
                .append("name", this.name)
                .append("method", this.method)
                .append("is_bso", this.is_bso)
                .append("digits_count", this.digits_count)
                .append("letters_count", this.letters_count)
                .append("is_autotake", this.is_autotake)
                .toString();
    }
}
