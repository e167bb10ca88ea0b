/*
 * Holds the integer resource IDs of two styles, AlertDialogTheme and SearchableListDialog.
 */
package by.evmetia.tsd;

public abstract class R$style {
    public static int AlertDialogTheme = 2132017157;
    public static int SearchableListDialog = 2132017545;
}
