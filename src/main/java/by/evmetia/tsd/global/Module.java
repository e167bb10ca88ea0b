/*
 * Named module, bound to the JSON "name" property, with case-insensitive checks for which known
 * module it is.
 */
package by.evmetia.tsd.global;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;


public class Module {

    @JsonProperty("name")
    public String name;

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    @Override
    public String toString() {
        return name;
    }

    @JsonIgnore
    public boolean isGippo() {
        // A null name gives false. Otherwise the lower-cased name is matched against the four
        // names in the set.
        return name != null && java.util.Set.of("gippo", "belmarket", "ownbelmarket", "owngippo").contains(name.toLowerCase());
    }

    @JsonIgnore
    public boolean isFlowerShop() {
        // equalsIgnoreCase gives false for a null name instead of throwing.
        return StringUtils.equalsIgnoreCase(name, "FlowerShop");
    }


    @JsonIgnore
    public boolean isBestPrices() {
        return StringUtils.equalsIgnoreCase(name, "BestPrices");
    }

}
