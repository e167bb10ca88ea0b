/*
 * Maps seven raw resource names to integer resource IDs, declared alphabetically with values
 * rising from 2131886080 to 2131886087.
 */
package by.evmetia.tsd;

public abstract class R$raw {
    public static int beepwarning = 2131886080;
    public static int goodnotfound = 2131886082;
    public static int notinassort = 2131886083;
    public static int notinorder = 2131886084;
    public static int promotion = 2131886085;
    public static int success = 2131886086;
    public static int wrongprice = 2131886087;
}
