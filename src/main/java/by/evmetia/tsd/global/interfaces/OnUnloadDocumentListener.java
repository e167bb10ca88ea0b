/*
 * Has the same shape as OnSuccessListener: one no-argument onSuccess method.
 */
package by.evmetia.tsd.global.interfaces;

public interface OnUnloadDocumentListener {
    void onSuccess();

}
