/*
 * Holds one integer resource identifier for a recycler view style attribute.
 */
package androidx.recyclerview;

public abstract class R$attr {
   public static int recyclerViewStyle = 2130969557;
}
