/*
 * Holds one scanned lot and works out its acceptance over a tree of lots read through
 * ScannedLotDao. A lot with aggregation set gets its children from childEntities. getAcceptedCount
 * and getBoxCapacity recurse through nested aggregates and count only non-aggregate lots, and
 * getStatus compares the two counts. Each call runs fresh queries, so results reflect the database
 * at that moment.
 */
package by.evmetia.tsd.data.database.entity;

import by.evmetia.tsd.data.database.dao.ScannedLotDao;
import by.evmetia.tsd.model.LotAcceptStatus;

import java.util.Date;
import java.util.List;

public class ScannedLotEntity extends LotBaseEntity<ScannedLotEntity> {
    public long idDetail;
    public boolean accepted;
    /**
     * Stamped with the time this object is built.
     */
    public Date createAt = new Date();
    public double count = 0.0d;
    public boolean boxError;
    public Integer lotStatus;
    public String lotStatusMessage;
    public Date expirationDate;

    public ScannedLotEntity() {

    }

    /**
     * Queries by this document id and idLot on every call; nothing is cached.
     */
    public List<ScannedLotEntity> childEntities() {
        return new ScannedLotDao().getEntitiesByParent(idDocument, idLot);
    }

    /**
     * A plain lot gives 1 if accepted, else 0. An aggregate adds its accepted non-aggregate
     * children and recurses into nested aggregates, so an aggregate's own accepted flag is never
     * counted. Example: a box with two accepted lots and an inner box holding one accepted lot of
     * three gives 3.
     */
    public int getAcceptedCount() {
        int result = 0;
        if (aggregation) {
            List<ScannedLotEntity> scannedLotEntities = childEntities();
            if (scannedLotEntities != null) {
                for (ScannedLotEntity scannedLotEntity : scannedLotEntities) {
                    if (scannedLotEntity.aggregation) {
                        result += scannedLotEntity.getAcceptedCount();
                    } else if (scannedLotEntity.accepted) {
                        result++;
                    }
                }
            }
        } else {
            if (accepted) {
                result = 1;
            }
        }

        return result;
    }

    /**
     * Counts non-aggregate lots under an aggregate, whatever their accepted state, recursing into
     * nested aggregates; a plain lot gives 0. The box from the getAcceptedCount example gives 5.
     */
    public int getBoxCapacity() {
        int result = 0;
        if (aggregation) {
            List<ScannedLotEntity> scannedLotEntities = childEntities();
            if (scannedLotEntities != null) {
                for (ScannedLotEntity scannedLotEntity : scannedLotEntities) {
                    if (scannedLotEntity.aggregation) {
                        result += scannedLotEntity.getBoxCapacity();
                    } else {
                        result++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * A plain lot maps accepted directly. For an aggregate, zero capacity or zero accepted gives
     * NOT_ACCEPTED, and an accepted count of at least the capacity gives ACCEPTED. Anything
     * between gives PARTIALLY_ACCEPTED, e.g. 3 of 5. The tree is walked twice, once for each
     * count.
     */
    public LotAcceptStatus getStatus() {
        if (!aggregation) {
            return accepted ? LotAcceptStatus.ACCEPTED : LotAcceptStatus.NOT_ACCEPTED;
        }
        int acceptCount = this.getAcceptedCount();
        int capacity = this.getBoxCapacity();
        if (capacity == 0 || acceptCount == 0) {
            return LotAcceptStatus.NOT_ACCEPTED;
        }

        if (acceptCount >= capacity) {
            return LotAcceptStatus.ACCEPTED;
        }
        return LotAcceptStatus.PARTIALLY_ACCEPTED;
    }

    /**
     * Looks the parent up by idParent alone; the document id is not passed.
     */
    public ScannedLotEntity parent() {
        return new ScannedLotDao().getEntityByIdLot(this.idParent);
    }
}
