package by.evviza.api.model;

import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

@Keep
public class User {

    public String name;
    public String unp;

    @Override
    public String toString() {
        // Both fields are passed as is, including null.
        return new a_2(this, b_2.l0)
                .b("name", this.name)
                .b("unp", this.unp)
                .toString();
    }
}
