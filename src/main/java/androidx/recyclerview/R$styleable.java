/*
 * Pairs the RecyclerView attribute-identifier array with int fields that give positions in it, and
 * also repeats the color, font and gradient arrays.
 */
package androidx.recyclerview;

public abstract class R$styleable {
   /**
    * These ints are array positions, not identifiers; for example, RecyclerView_spanCount is 10,
    * so it selects the eleventh entry of RecyclerView, 2130969641.
    */
   public static int RecyclerView_android_clipToPadding = 1;
   public static int RecyclerView_android_descendantFocusability = 2;
   public static int RecyclerView_android_orientation = 0;
   public static int RecyclerView_fastScrollEnabled = 3;
   public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
   public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
   public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
   public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
   public static int RecyclerView_layoutManager = 8;
   public static int RecyclerView_reverseLayout = 9;
   public static int RecyclerView_spanCount = 10;
   public static int RecyclerView_stackFromEnd = 11;
   /**
    * These five arrays have exactly the same contents as the arrays of the same names in the
    * drawer layout styleable class.
    */
   public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968628, 2130969231};
   public static int[] FontFamily = new int[]{2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126};
   public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969118, 2130969127, 2130969128, 2130969129, 2130969884};
   public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static int[] GradientColorItem = new int[]{16843173, 16844052};
   /**
    * The twelve entries match indices 0 through 11 above, and the array order, not the field
    * order, fixes each index, which is why android_orientation is 0 while clipToPadding is 1.
    */
   public static int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969241, 2130969563, 2130969641, 2130969656};
}
