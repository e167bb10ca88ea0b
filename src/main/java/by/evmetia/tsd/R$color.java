/*
 * Maps five color names to integer resource IDs, one public static int field each.
 */
package by.evmetia.tsd;

public abstract class R$color {
    public static int colorOrange = 2131099699;
    public static int colorPrimary = 2131099700;
    public static int colorPrimaryDark = 2131099701;
    public static int colorRed = 2131099702;
    public static int colorWhite = 2131099703;
}
