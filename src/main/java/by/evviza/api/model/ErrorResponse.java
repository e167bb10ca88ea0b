/*
 * Error payload holding a numeric code and a message, set through its two-argument constructor or
 * field by field.
 */
package by.evviza.api.model;

import android.support.annotation.Keep;

import u1.c_2;

@Keep
public class ErrorResponse {

    @c_2("error")
    public int code;

    @c_2("message")
    public String message;

    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
