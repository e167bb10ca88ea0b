/*
 * Holds one integer resource identifier for an item-touch previous-elevation view tag.
 */
package androidx.recyclerview;

public abstract class R$id {
   public static int item_touch_helper_previous_elevation = 2131362165;
}
