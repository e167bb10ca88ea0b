/*
 * Single-method callback that delivers one int quantity through OnReqMarkQuantity.
 */
package by.evmetia.tsd.global.interfaces;

public interface OnReqMarkQuantityListener {
    void OnReqMarkQuantity(int reqMarkQuantity);
}
