/*
 * Maps nineteen drawable names to integer resource IDs, declared alphabetically with rising
 * values; the fields are static but not final, so any reader gets whatever value a field holds at
 * that moment.
 */
package by.evmetia.tsd;

public abstract class R$drawable {
    public static int ic_action_add = 2131230869;
    public static int ic_action_print = 2131230883;
    public static int ic_action_search_black = 2131230885;
    public static int ic_alert_error = 2131230890;
    public static int ic_alert_warning = 2131230892;
    public static int ic_arrow_down = 2131230894;
    public static int ic_clear = 2131230904;
    public static int ic_delete_accent = 2131230907;
    public static int ic_keyboard_arrow_right_black_24 = 2131230914;
    /**
     * ic_locked (2131230917) and ic_unlocked (2131230939) differ by 22, with other icons between
     * them, so each state's icon has to be named by its own field.
     */
    public static int ic_locked = 2131230917;
    public static int ic_sort_az = 2131230935;
    public static int ic_sort_za = 2131230936;
    public static int ic_unlocked = 2131230939;
    public static int listview_divider = 2131230942;
    public static int listview_selector_even = 2131230943;
    public static int listview_selector_odd = 2131230945;
    public static int menu_button = 2131230968;
    public static int menu_divider = 2131230969;
    public static int package_box = 2131231022;
}
