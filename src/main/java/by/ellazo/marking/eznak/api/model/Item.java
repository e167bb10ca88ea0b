/*
 * Product record bound from JSON by field name, so the snake_case fields match the JSON keys
 * directly. Two lookups return the params or mark_params entry with a given code. toString renders
 * every field in JSON style, with nested objects printed by their own toString.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class Item {
    public String gtin;
    public String name;
    public String image;
    public String articul;
    public String code;
    public String description;
    public String unp;
    public String tnved;
    public String brand;
    public Boolean gtin_check;
    public Group group;
    public Boolean is_my;
    public Boolean is_import;
    public Country country;
    public List<Param> params;
    public List<Param> mark_params;

    /**
     * Returns a matching entry, or null when none matches. If several match, findAny does not
     * guarantee which one. A null params list throws NullPointerException.
     */
    public Param getParamByCode(int code) {
        return params.stream().filter(param -> code == param.code).findAny().orElse(null);
    }

    public Param getMarkParamByCode(int code) {
        return mark_params.stream().filter(param -> code == param.code).findAny().orElse(null);
    }

    @Override
    public String toString() {
        // The keys "param" and "mark_param" differ from the field names params and mark_params.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("gtin", gtin)
                .append("name", name)
                .append("image", image)
                .append("articul", articul)
                .append("code", code)
                .append("description", description)
                .append("gtin_check", gtin_check)
                .append("group", group)
                .append("is_my", is_my)
                .append("unp", unp)
                .append("tnved", tnved)
                .append("brand", brand)
                .append("country", country)
                .append("is_import", is_import)
                .append("param", params)
                .append("mark_param", mark_params)
                .toString();
    }
}
