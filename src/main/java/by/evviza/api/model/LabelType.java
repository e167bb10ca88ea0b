package by.evviza.api.model;

import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

/**
 * All fields are boxed and stay null when no value is given.
 */
@Keep
public class LabelType {

    public Integer id;
    public String name;
    public String method;
    public Boolean is_bso;
    public Integer digits_count;
    public Integer letters_count;
    public Boolean is_autotake;

    @Override
    public String toString() {
        return new a_2(this, b_2.l0)
                .b("id", this.id)
                .b("name", this.name)
                .b("method", this.method)
                .b("is_bso", this.is_bso)
                .b("digits_count", this.digits_count)
                .b("letters_count", this.letters_count)
                .b("is_autotake", this.is_autotake)
                .toString();
    }
}
