package by.evviza.api.model;

import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

@Keep
public class Group {

    public String code;
    public String name;

    @Override
    public String toString() {
        // Lists code and name; either may be null and is passed as is.
        return new a_2(this, b_2.l0)
                .b("code", this.code)
                .b("name", this.name)
                .toString();
    }
}
