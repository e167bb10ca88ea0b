package by.evmetia.tsd.global;

/**
 * Типы LotStatus
 */
public enum Const$LotStatus {
    NOT_VALID(0),
    VALID(1);

    private final int value;

    private Const$LotStatus(int value) {
        this.value = value;
    }

}
