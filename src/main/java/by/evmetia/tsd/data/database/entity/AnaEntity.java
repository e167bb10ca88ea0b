/*
 * Holds one ana record bound to JSON by Jackson. idAna and name are required keys, flags and
 * ticket are optional, and id and field1 to field3 are local columns.
 */
package by.evmetia.tsd.data.database.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.BitSet;

public class AnaEntity {
    @JsonProperty(value = "idAna", required = true)
    public String idAna;
    @JsonProperty(value = "name", required = true)
    public String name;
    @JsonProperty(value = "flags")
    public long flags = 0;
    @JsonProperty(value = "ticket")
    public String ticket;

    public Long id;
    public String field1;
    public String field2;
    public String field3;
    public BitSet flagsBits = new BitSet();

    /**
     * Keeps flagsBits in step with flags: bit i is set exactly when bit i of flags is 1, so flags
     * 5 gives bits 0 and 2 and flags 0 gives an empty set. Assigning flags directly leaves
     * flagsBits unchanged.
     */
    public void setFlags(long flags) {

        this.flags = flags;
        this.flagsBits = BitSet.valueOf(new long[]{flags});
    }

    @Override
    public String toString() {
        return "AnaEntity{" +
                "idAna='" + idAna + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
