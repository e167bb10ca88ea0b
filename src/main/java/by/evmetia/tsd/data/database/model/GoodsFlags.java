/*
 * Decodes a numeric goods flag mask into eleven booleans, which are read once in the constructor
 * and exposed through read-only getters.
 */
package by.evmetia.tsd.data.database.model;

import java.util.BitSet;

public final class GoodsFlags {
    /**
     * Kept after construction but read only inside the constructor; the boolean fields hold the
     * decoded values.
     */
    private final BitSet bits;

    private final boolean isDate1Required;
    private final boolean isDate2Required;
    private final boolean isField1Required;
    private final boolean isField2Required;
    private final boolean isField3Required;
    private final boolean isInternetStore;
    private final boolean isMarked;
    private final boolean isAlco;
    private final boolean isPromotion;
    private final boolean isReturnable;
    private final boolean isTracking;

    /**
     * Bit 0 is the lowest bit of bitMask, and bits 0 to 10 map in order to the flags, so higher
     * bits are ignored. Example: a mask of 65 (binary 1000001) sets bits 0 and 6, so only
     * isDate1Required and isMarked are true.
     */
    public GoodsFlags(long bitMask) {
        bits = BitSet.valueOf(new long[]{bitMask});
        isDate1Required = bits.get(0);
        isDate2Required = bits.get(1);
        isField1Required = bits.get(2);
        isField2Required = bits.get(3);
        isField3Required = bits.get(4);
        isInternetStore = bits.get(5);
        isMarked = bits.get(6);
        isAlco = bits.get(7);
        isPromotion = bits.get(8);
        isReturnable = bits.get(9);
        // Bit 10 is the highest bit read, so masks from 0 to 2047 cover every combination of
        // flags.
        isTracking = bits.get(10);
    }

    public final boolean isDate1Required() {
        return isDate1Required;
    }

    public final boolean isDate2Required() {
        return isDate2Required;
    }

    public final boolean isField1Required() {
        return isField1Required;
    }

    public final boolean isField2Required() {
        return isField2Required;
    }

    public final boolean isField3Required() {
        return isField3Required;
    }

    public final boolean isInternetStore() {
        return isInternetStore;
    }

    public final boolean isMarked() {
        return isMarked;
    }

    public final boolean isAlco() {
        return isAlco;
    }

    public final boolean isPromotion() {
        return isPromotion;
    }

    public final boolean isReturnable() {
        return isReturnable;
    }

    public final boolean isTracking() {
        return isTracking;
    }
}
