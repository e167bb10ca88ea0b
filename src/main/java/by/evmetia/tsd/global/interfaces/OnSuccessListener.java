/*
 * Callback with one no-argument method, onSuccess, that returns nothing.
 */
package by.evmetia.tsd.global.interfaces;

public interface OnSuccessListener {
    void onSuccess();
}
