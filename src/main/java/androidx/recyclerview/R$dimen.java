/*
 * Holds integer resource identifiers for dimensions named for fast scrolling and for item-touch
 * dragging and swiping.
 */
package androidx.recyclerview;

public abstract class R$dimen {
   public static int fastscroll_default_thickness = 2131166089;
   public static int fastscroll_margin = 2131166090;
   public static int fastscroll_minimum_range = 2131166091;
   public static int item_touch_helper_max_drag_scroll_per_frame = 2131166102;
   public static int item_touch_helper_swipe_escape_max_velocity = 2131166103;
   public static int item_touch_helper_swipe_escape_velocity = 2131166104;
}
