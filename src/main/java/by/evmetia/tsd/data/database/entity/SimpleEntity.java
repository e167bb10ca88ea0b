/*
 * Key and value pair bound to JSON, with a text colour kept out of JSON. It displays as its value
 * and can render as HTML with the key beneath.
 */
package by.evmetia.tsd.data.database.entity;

import by.brivenor.HtmlBuilder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SimpleEntity {
    @JsonProperty(value = "key")
    public String key;
    @JsonProperty(value = "value")
    public String value;

    @JsonIgnore
    public Integer textColor;

    public SimpleEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public SimpleEntity() {
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns value as is, so a null value makes toString return null.
     */
    @Override
    public String toString() {

        return this.getValue();
    }

    /**
     * Builds HTML with value on the first line and, after a line break, key in small grey text of
     * colour #6D6E71.
     */
    public String toStringWithID() {
        HtmlBuilder value = new HtmlBuilder(this.value)
                .newLine()
                .append(new HtmlBuilder(this.key)
                        .small()
                        .color("#6D6E71"));
        return value.toString();
    }
}
