/*
 * Data object for one label: its uuid, snomer, ownership, shipping and aggregation flags,
 * aggregate count, type and status, with a toString listing every field.
 */
package by.evviza.api.model;

import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

@Keep
public class Label {

    public String uuid;
    public String snomer;
    /**
     * The flags are boxed Booleans and agg_count is a boxed Integer, so each may be null.
     */
    public Boolean is_my;
    public Boolean is_shipped;
    public Boolean is_aggregate;
    public Integer agg_count;
    public LabelType type;
    public LabelStatus status;

    @Override
    public String toString() {
        return new a_2(this, b_2.l0)
                .b("uuid", this.uuid)
                .b("snomer", this.snomer)
                .b("is_my", this.is_my)
                .b("is_shipped", this.is_shipped)
                .b("is_aggregate", this.is_aggregate)
                .b("agg_count", this.agg_count)
                .b("type", this.type == null ? null : this.type)
                .b("status", this.status == null ? null : this.status)
                .toString();
    }
}
