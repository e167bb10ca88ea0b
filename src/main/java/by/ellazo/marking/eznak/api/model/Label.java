/*
 * Label record bound from JSON, with sample values noted beside the fields. toString renders every
 * field in JSON style.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class Label {
    public String uuid;//":"d7f66500-2e57-4814-ad34-00fc2acdd7fc",
    public String snomer;//":"01292011555",
    public Boolean is_my;//":false,
    public Boolean is_shipped;//":false,
    /**
     * type and status are nested objects, printed through their own toString.
     */
    public LabelType type;
    public LabelStatus status;
    public Boolean is_aggregate;//":false},
    public Integer agg_count;//null}

    @Override
    public String toString() {
        // The null checks on type and status yield the field itself either way, so null prints as
        // null like the other fields.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("uuid", uuid)
                .append("snomer", snomer)
                .append("is_my", is_my)
                .append("is_shipped", is_shipped)
                .append("is_aggregate", is_aggregate)
                .append("agg_count", agg_count)
                .append("type", type == null ? null : type)
                .append("status", status == null ? null : status)
                .toString();
    }
}
