/*
 * Four lot acceptance states, which entries exposes as a Kotlin EnumEntries list in declaration
 * order.
 */
package by.evmetia.tsd.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LotAcceptStatus {
    NOT_ACCEPTED,
    ACCEPTED,
    PARTIALLY_ACCEPTED,
    BOX_ERROR;

    private static final EnumEntries<LotAcceptStatus> entries = EnumEntriesKt.enumEntries(LotAcceptStatus.values());
}
