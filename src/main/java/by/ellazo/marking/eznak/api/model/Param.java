/*
 * Plain data holder for one parameter: a name, a numeric code, a symbol, a raw value and a display
 * value, printed as a JSON-style string by toString.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class Param {

    public String name;
    /**
     * Primitive, so an unset code stays 0 and matches lookups for code 0.
     */
    public int code;
    public String symbol;
    public String value;
    public String display_value;

    @Override
    public String toString() {

        // Lists all five fields; code always prints as a number, so an unset code shows as 0.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("name", name)
                .append("code", code)
                .append("symbol", symbol)
                .append("value", value)
                .append("display_value", display_value)
                .toString();
    }
}
