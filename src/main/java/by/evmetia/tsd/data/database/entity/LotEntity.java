/*
 * Lot row with a capacity that can be turned into a Lots.LotInfo.
 */
package by.evmetia.tsd.data.database.entity;

import by.norletro.Lots;

public final class LotEntity extends LotBaseEntity<LotEntity> {

    public double capacity;

    /**
     * Builds a new LotInfo on each call and copies only idLot, serial and GTIN; capacity and the
     * other fields are left out.
     */
    public final Lots.LotInfo lotInfo() {
        Lots.LotInfo lotInfo = new Lots.LotInfo();
        lotInfo.idLot = this.idLot;
        lotInfo.serial = this.serial;
        lotInfo.GTIN = this.GTIN;
        return lotInfo;

    }
}
