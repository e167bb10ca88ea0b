/*
 * Holds one vop record from JSON: ids of up to three vans and two detail vans, a name and
 * preferences. The van and detail van objects are filled locally. The deprecated flags value can
 * rebuild preferences through setFlags.
 */
package by.evmetia.tsd.data.database.entity;

import by.evmetia.tsd.global.VopPreferences;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VopEntity {

    @JsonProperty(value = "idVop" ,required = true)
    public String idVop;

    @JsonProperty(value = "idDetailVan1")
    public String idDetailVan1;

    @JsonProperty(value = "idDetailVan2")
    public String idDetailVan2;

    @JsonProperty(value = "idVan1")
    public String idVan1;

    @JsonProperty(value = "idVan2")
    public String idVan2;

    @JsonProperty(value = "idVan3")
    public String idVan3;

    @JsonProperty(value = "name")
    public String name;

    @Deprecated
    @JsonProperty(value = "flags")
    public long flags = (long)0;
    @JsonProperty(value = "preferences")
    public VopPreferences preferences;

    public String preferencesJSON;

    public long id;

    public VanEntity[] van;
    public VanEntity detailVan1;
    public VanEntity detailVan2;

    public String rvop;

    /**
     * Builds new preferences from flags on every call and replaces any set before. When both are
     * supplied, whichever of this call and a direct preferences assignment runs last decides the
     * result.
     */
    @Deprecated
    public void setFlags(long flags) {

        this.flags = flags;

        this.preferences = new VopPreferences(this.flags);
    }


    /**
     * Creates van with four null slots, index 0 to 3.
     */
    public VopEntity() {
        van  = new VanEntity[4];
        for (int i = 0; i <= 3; i++) van[i]=null;

    }
}
