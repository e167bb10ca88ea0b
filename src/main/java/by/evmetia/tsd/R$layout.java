/*
 * Maps each layout name to an integer resource ID, one public static int field per layout. Fields
 * are declared in alphabetical order of name, and their values rise in the same order, from
 * 2131558428 for activity_ana to 2131558607 for teamwork_row_document.
 */
package by.evmetia.tsd;

public abstract class R$layout {
    /**
     * The activity_ prefix groups fourteen IDs, from activity_ana to activity_vop, whose values
     * run consecutively from 2131558428 to 2131558441.
     */
    public static int activity_ana = 2131558428;
    public static int activity_categories = 2131558429;
    public static int activity_document = 2131558430;
    public static int activity_document_item = 2131558431;
    public static int activity_fill_batch = 2131558432;
    public static int activity_list = 2131558433;
    public static int activity_list_goods = 2131558434;
    public static int activity_main = 2131558435;
    public static int activity_marking = 2131558436;
    public static int activity_obmen = 2131558437;
    public static int activity_scan_loadunit = 2131558438;
    public static int activity_sorting = 2131558439;
    public static int activity_van = 2131558440;
    public static int activity_vop = 2131558441;
    /**
     * Values are not contiguous across the class: adding one to activity_vop gives 2131558442,
     * which no field holds, since authorization jumps to 2131558444.
     */
    public static int authorization = 2131558444;
    /**
     * Sixteen dialog_ IDs follow; the jump from dialog_image_layout (2131558465) to
     * dialog_load_data_layout (2131558468) is another place where stepping by one lands on no
     * field.
     */
    public static int dialog_comment_layout = 2131558462;
    public static int dialog_count_layout = 2131558463;
    public static int dialog_image_layout = 2131558465;
    public static int dialog_load_data_layout = 2131558468;
    public static int dialog_new_mark_layout = 2131558469;
    public static int dialog_order_search = 2131558470;
    public static int dialog_password_layout = 2131558471;
    public static int dialog_print = 2131558472;
    public static int dialog_scan_invitation = 2131558473;
    public static int dialog_select_ana_layout = 2131558475;
    public static int dialog_slide = 2131558476;
    public static int dialog_string_layout = 2131558477;
    public static int dialog_task = 2131558478;
    public static int dialog_text_layout = 2131558479;
    public static int dialog_title = 2131558480;
    public static int dialog_webview = 2131558481;
    public static int document_items_activity = 2131558482;
    public static int flags = 2131558485;
    public static int load_unit_scan_item = 2131558491;
    public static int loading_dialog = 2131558492;
    public static int log_item = 2131558493;
    public static int menu_item = 2131558513;
    public static int option_menu_button = 2131558558;
    public static int order = 2131558559;
    public static int orders_list_activity = 2131558560;
    /**
     * Twelve row_ IDs, from row_batch_item to row_vop_preference, hold the consecutive values
     * 2131558577 through 2131558588.
     */
    public static int row_batch_item = 2131558577;
    public static int row_category_item = 2131558578;
    public static int row_document_item = 2131558579;
    public static int row_document_item_batch = 2131558580;
    public static int row_document_item_mark = 2131558581;
    public static int row_documents_item = 2131558582;
    public static int row_goods_item = 2131558583;
    public static int row_list_item = 2131558584;
    public static int row_order_item = 2131558585;
    public static int row_orders_item = 2131558586;
    public static int row_reorder_item = 2131558587;
    public static int row_vop_preference = 2131558588;
    public static int scanned_mark_item = 2131558589;
    public static int search_goods_item = 2131558591;
    public static int searchable_list_dialog = 2131558593;
    public static int select_dialog_item_material = 2131558594;
    public static int selected_orders_item = 2131558597;
    public static int sell_by_date_indays = 2131558599;
    public static int switch_layout = 2131558606;
    public static int teamwork_row_document = 2131558607;
}
