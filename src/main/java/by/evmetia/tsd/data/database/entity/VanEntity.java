/*
 * Holds one van record whose idVan and name are required JSON keys; id is a local column, and
 * toString shows idVan and name.
 */
package by.evmetia.tsd.data.database.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VanEntity {
    @JsonProperty(value = "idVan", required = true)
    public String idVan;
    @JsonProperty(value = "name", required = true)
    public String name;

    public Long id;

    @Override
    public String toString() {
        return "VanEntity{" +
                "idVan='" + idVan + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
