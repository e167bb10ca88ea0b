package by.evviza.api.model;

import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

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

        return new a_2(this, b_2.l0)
                .b("name", name)
                .a("code", code)
                .b("symbol", symbol)
                .b("value", value)
                .b("display_value", display_value)
                .toString();
    }
}
