/*
 * Single-method callback that receives one string identifier, idOrder, through onClick.
 */
package by.evmetia.tsd.global.interfaces;

public interface OnDropOrderClickListener {
    void onClick(String idOrder);
}
