/*
 * Plain data holder for a user, with two public String fields, name and unp, set directly by
 * callers and shown as a JSON-style string by toString; @Keep stops code shrinking from removing
 * it.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class User {

    public String name;
    public String unp;

    @Override
    public String toString() {
        // Both fields are passed as is, including null.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("name", this.name)
                .append("unp", this.unp)
                .toString();
    }
}
