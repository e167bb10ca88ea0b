/*
 * Single-method callback that receives a string uid through onImageClick.
 */
package by.evmetia.tsd.global.interfaces;

public interface OnImageClickListener {
    void onImageClick(String uid);
}
