/*
 * Jackson-mapped logged-in user whose login, pass, name, module and selected stock use the given
 * JSON names; the stocks list is left out of JSON, and stock starts as an empty SimpleEntity
 * rather than null.
 */
package by.evmetia.tsd.ui.obmen;

import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.global.SimpleArrayList;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LoggedUser {

    @JsonProperty("login")
    public String login;
    @JsonProperty("pass")
    public String pass;
    @JsonProperty("name")
    public String name;
    @JsonProperty("module")
    public by.evmetia.tsd.global.Module module;
    @JsonIgnore
    public SimpleArrayList stocks;
    @JsonProperty("stock")
    public SimpleEntity stock = new SimpleEntity();
}
