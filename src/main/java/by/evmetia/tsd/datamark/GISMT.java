/*
 * Plain holder of an on/off flag, server, user, password and timeout; Opt fills it from the gis_*
 * settings.
 */
package by.evmetia.tsd.datamark;

public class GISMT {

    public boolean enable;
    public String server;
    public String user;
    public String pass;
    public int timeout;
}
