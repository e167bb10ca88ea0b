/*
 * Index constants 0 to 3 name slots in the four-entry SearchableSpinner array;
 * SearchableSpinner_title = 3 selects 2130969835.
 */
package by.evmetia.tsd;

public abstract class R$styleable {
    public static int SearchableSpinner_hintText = 0;
    public static int SearchableSpinner_positiveButtonText = 1;
    public static int SearchableSpinner_searchable = 2;
    public static int SearchableSpinner_title = 3;
    public static int[] SearchableSpinner = {2130969154, 2130969523, 2130969584, 2130969835};
}
