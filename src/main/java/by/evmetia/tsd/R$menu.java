/*
 * Maps each menu name to an integer resource ID, one public static int field per menu, declared in
 * alphabetical order with values rising from 2131689473 for add to 2131689517 for
 * voice_promotion_item.
 */
package by.evmetia.tsd;

public abstract class R$menu {
    public static int add = 2131689473;
    public static int autoprintcennik = 2131689474;
    public static int cancel_lot = 2131689475;
    public static int capture_image = 2131689476;
    /**
     * Values skip numbers here and elsewhere: capture_image is 2131689476 and check_update is
     * 2131689478, so 2131689477 belongs to no field in this class.
     */
    public static int check_update = 2131689478;
    public static int comment = 2131689479;
    public static int copy_lot = 2131689480;
    public static int delete = 2131689481;
    public static int delete_images = 2131689482;
    public static int document_items = 2131689483;
    public static int download_apk_file = 2131689484;
    public static int edit = 2131689485;
    public static int file_export = 2131689488;
    public static int goods_item_menu = 2131689489;
    public static int goods_search_fields = 2131689490;
    public static int input_barcode = 2131689491;
    public static int item_delete_replace = 2131689492;
    public static int item_replace = 2131689493;
    public static int load_data = 2131689495;
    public static int lock = 2131689496;
    public static int log = 2131689497;
    public static int menu_developer = 2131689501;
    /**
     * ok (2131689503) sits two above menu_developer (2131689501), another gap, so no menu ID here
     * can be computed from its neighbour by adding one.
     */
    public static int ok = 2131689503;
    public static int online_ik = 2131689504;
    public static int print_ticket = 2131689505;
    public static int processed = 2131689506;
    public static int reset_batches_quantity = 2131689507;
    public static int search = 2131689508;
    public static int show_marked_product = 2131689509;
    public static int sorting = 2131689510;
    public static int stock_only = 2131689511;
    public static int test = 2131689512;
    public static int text_from_clipboard = 2131689513;
    public static int undo = 2131689514;
    public static int unload = 2131689515;
    public static int voice_promotion_item = 2131689517;
}
