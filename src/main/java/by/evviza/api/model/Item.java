/*
 * Data object describing one product by gtin, name, image, codes, brand, flags, group, country and
 * two lists of Param entries. It offers lookups of a Param by integer code in either list, and a
 * toString that prints every field.
 */
package by.evviza.api.model;

import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

import java.util.List;

@Keep
public class Item {

    public String gtin;
    public String name;
    public String image;
    public String articul;
    public String code;
    public String description;
    public Boolean gtin_check;
    public Group group;
    public Boolean is_my;
    public String unp;
    public String tnved;
    public String brand;
    public Country country;
    public Boolean is_import;

    public List<Param> params;
    public List<Param> mark_params;

    /**
     * Returns any mark_params entry whose code equals the argument, or null when none matches; the
     * list must not be null, and with duplicate codes any one of them may be returned.
     */
    public Param getMarkParamByCode(int code) {

        return mark_params.stream()
                .filter(param -> code == param.code)
                .findAny().orElse(null);
    }

    /**
     * Same lookup over params, with the same rules on null lists and duplicates.
     */
    public Param getParamByCode(int code) {
        return params.stream()
                .filter(param -> code == param.code)
                .findAny().orElse(null);
    }

    @Override
    public String toString() {
        // The two lists are printed under the singular keys param and mark_param.
        return new a_2(this, b_2.l0)
                .b("gtin", this.gtin)
                .b("name", this.name)
                .b("image", this.image)
                .b("articul", this.articul)
                .b("code", this.code)
                .b("description", this.description)
                .b("gtin_check", this.gtin_check)
                .b("group", this.group)
                .b("is_my", this.is_my)
                .b("unp", this.unp)
                .b("tnved", this.tnved)
                .b("brand", this.brand)
                .b("country", this.country)
                .b("is_import", this.is_import)
                .b("param", this.params)
                .b("mark_param", this.mark_params)
                .toString();
    }
}
