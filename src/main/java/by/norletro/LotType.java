/*
 * Enumerates four lot kinds; getEntries returns a Kotlin EnumEntries list built once from values()
 * and shared by every call.
 */
package by.norletro;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LotType {
    COMMON,
    JEWELRY,
    FURS,
    ALCO;

    LotType() {
    }

    @org.jetbrains.annotations.NotNull()
    private static final kotlin.enums.EnumEntries<by.norletro.LotType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @org.jetbrains.annotations.NotNull()
    public static kotlin.enums.EnumEntries<by.norletro.LotType> getEntries() {
        return $ENTRIES;
    }
}
