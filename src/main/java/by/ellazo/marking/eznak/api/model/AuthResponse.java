/*
 * Holds the token from an authentication response; @Keep preserves it for reflective JSON binding.
 */
package by.ellazo.marking.eznak.api.model;

import androidx.annotation.Keep;

@Keep
public class AuthResponse {
    public String token;
}
