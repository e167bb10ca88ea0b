package by.evviza.api.model;

import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

@Keep
public class LabelStatus {

    /**
     * Boxed, so it may be null. Comparing it with an int then throws on unboxing.
     */
    public Integer code;
    public String message;

    @Override
    public String toString() {
        return new a_2(this, b_2.l0)
                .b("code", code)
                .b("message", message)
                .toString();
    }
}
