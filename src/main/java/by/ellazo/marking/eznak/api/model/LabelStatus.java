/*
 * Plain data object holding a label status code and its message, with a toString that prints both
 * in JSON style.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class LabelStatus {

    /**
     * A boxed Integer, so the code can be null; comparing it with an int unboxes it.
     */
    public Integer code;
    public String message;

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("code", code)
                .append("message", message)
                .toString();
    }
}
