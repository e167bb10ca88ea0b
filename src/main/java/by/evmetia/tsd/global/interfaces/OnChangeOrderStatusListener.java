/*
 * Single-method callback with no arguments, for notification without result data.
 */
package by.evmetia.tsd.global.interfaces;

public interface OnChangeOrderStatusListener {
    void onSuccess();

}
