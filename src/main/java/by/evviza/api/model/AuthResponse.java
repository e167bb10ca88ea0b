/*
 * Carries a single token string, kept by the shrinker through @Keep.
 */
package by.evviza.api.model;

import android.support.annotation.Keep;

@Keep
public class AuthResponse {

    public String token;

}
