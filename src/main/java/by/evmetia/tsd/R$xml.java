/*
 * Maps nine preference XML names to integer resource IDs, declared alphabetically with consecutive
 * values from 2132148226 for pref_aliases to 2132148234 for pref_updateapp.
 */
package by.evmetia.tsd;

public abstract class R$xml {
    public static int pref_aliases = 2132148226;
    public static int pref_general = 2132148227;
    public static int pref_headers = 2132148228;
    public static int pref_marking = 2132148229;
    public static int pref_obmen = 2132148230;
    public static int pref_online = 2132148231;
    public static int pref_scanner = 2132148232;
    public static int pref_ticket = 2132148233;
    public static int pref_updateapp = 2132148234;
}
