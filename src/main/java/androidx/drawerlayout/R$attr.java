/*
 * Holds one integer resource identifier for a drawer layout style attribute.
 */
package androidx.drawerlayout;

public abstract class R$attr {
   public static int drawerLayoutStyle = 2130969006;
}
