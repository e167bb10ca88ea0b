/*
 * Plain data object holding a group's code and name, kept by the shrinker through @Keep, with a
 * toString that prints both fields in JSON style.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class Group {

    public String code;
    public String name;

    @Override
    public String toString() {
        // A null field still appears under its key, printed as null.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("code", this.code)
                .append("name", this.name)
                .toString();
    }
}
