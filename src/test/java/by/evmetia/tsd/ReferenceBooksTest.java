/*
 * Drives the app's reference-book screens end to end under Robolectric: operations, analytics
 * types and analytics, orders and goods, plus the number filter and operation-setting bits they
 * rely on. Each test seeds the database through DAOs or raw SQL and opens a screen from
 * MainActivity's navigation drawer. It then follows each started intent to the next screen with
 * next and checks both the views and what was stored. Private helpers hide the reflection, forced
 * layout and polling that the views need before they can be inspected.
 */
package by.evmetia.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.OrderDao;
import by.evmetia.tsd.data.database.dao.OrderDetailDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.OrderDetailEntity;
import by.evmetia.tsd.data.database.entity.OrderEntity;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Voices;
import by.evmetia.tsd.global.VopPreference;
import by.evmetia.tsd.global.VopPreferences;
import by.evmetia.tsd.ui.ana.AnaActivity;
import by.evmetia.tsd.ui.ana.AnaListActivity;
import by.evmetia.tsd.ui.global.ListView;
import by.evmetia.tsd.ui.global.inputfilters.DoubleInputFilter;
import by.evmetia.tsd.ui.goods.GoodsListActivity;
import by.evmetia.tsd.ui.main.MainActivity;
import by.evmetia.tsd.ui.orders.OrderDetailListActivity;
import by.evmetia.tsd.ui.orders.OrderListActivity;
import by.evmetia.tsd.ui.van.VanActivity;
import by.evmetia.tsd.ui.van.VanListActivity;
import by.evmetia.tsd.ui.vop.VopActivity;
import by.evmetia.tsd.ui.vop.VopListActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

/**
 * Robolectric runs queued main-looper work only when a test idles the looper, which is why several
 * tests idle it after loads and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceBooksTest {

    /**
     * Every drawer navigation starts from this activity, and its started-activity queue is where
     * next reads each screen's intent.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Scans come the way the generic helper takes them.
        App.deviceManufacturer = "INVENTORY";
        // setup() takes the activity through create, start and resume, so the drawer exists before
        // any test touches it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void operationAddedWithTwoSettingsKeepsThemWhenReopened() {
        // Without rows, the list offers only the add action, and the new operation opens in
        // VopActivity.
        ActivityController<VopListActivity> list = fromDrawer(R.id.nav_spr_vop, VopListActivity.class);
        shadowOf(list.get()).clickMenuItem(R.id.action_add);
        VopActivity vop = next(list.get(), VopActivity.class).visible().get();
        ((EditText) vop.findViewById(R.id.editVop)).setText("01");
        ((EditText) vop.findViewById(R.id.editName)).setText("Приход");
        RecyclerView settings = settingsTab(vop);
        // Rows 1 and 2 follow the "ОБЩИЕ" header: grouping of lines and the online goods request.
        switchAt(settings, 1).performClick();
        switchAt(settings, 2).performClick();
        // Pressing OK both saves the operation and finishes the screen, which the next assertion
        // confirms.
        shadowOf(vop).clickMenuItem(R.id.action_ok);
        assertTrue(vop.isFinishing());

        // The test relies on the list reloading from the database on resume, so the saved row is
        // counted without reopening the screen.
        list.pause().resume();
        assertEquals(1, list.get().getListView().getCount());
        list.get().getListView().setItemChecked(0, true);
        // Checking the row started the list's contextual action mode, and the edit item lives in
        // that mode's menu rather than the screen's.
        actionMode(list.get().getListView()).getMenu().performIdentifierAction(R.id.action_edit, 0);
        VopActivity reopened = next(list.get(), VopActivity.class).visible().get();
        assertEquals("Приход", ((EditText) reopened.findViewById(R.id.editName)).getText().toString());
        settings = settingsTab(reopened);
        assertTrue(switchAt(settings, 1).isChecked());
        assertTrue(switchAt(settings, 2).isChecked());
        // Row 3 stays off, so only the two touched switches changed.
        assertFalse(switchAt(settings, 3).isChecked());

        VopEntity saved = new VopDao().getEntityByVop("01");
        assertTrue(saved.preferences.groupItems && saved.preferences.onlineGoodsRequest);
        // The two settings switched on must land on bits 0 and 8 of the stored flags, together 1 +
        // 256 = 257.
        assertEquals((1L << 0) | (1L << 8), saved.flags);
    }

    @Test
    public void operationNumberSettingKeptWhenReopened() {
        VopPreferences preferences = new VopPreferences();
        preferences.trustAcceptPercent = 12.5;
        OnlineTest.vop("02", "Приёмка", preferences);
        ActivityController<VopListActivity> list = fromDrawer(R.id.nav_spr_vop, VopListActivity.class);
        list.get().getListView().setItemChecked(0, true);
        actionMode(list.get().getListView()).getMenu().performIdentifierAction(R.id.action_edit, 0);
        VopActivity vop = next(list.get(), VopActivity.class).visible().get();
        RecyclerView settings = settingsTab(vop);
        EditText percent = null;
        // The test relies on the percent setting being the only laid-out row whose number field is
        // visible; the last such row found wins.
        for (int i = 0; i < settings.getChildCount(); i++)
            if (settings.getChildAt(i).findViewById(R.id.textNumeric).getVisibility() == View.VISIBLE)
                percent = settings.getChildAt(i).findViewById(R.id.textNumeric);
        assertEquals("12.5", percent.getText().toString());
        shadowOf(vop).clickMenuItem(R.id.action_ok);
        // The value comes back as stored, so the round trip through the text field loses nothing
        // for 12.5.
        assertEquals(12.5, new VopDao().getEntityByVop("02").preferences.trustAcceptPercent, 0);
    }

    @Test
    public void analyticsTypeWithTwoAnalyticsFindsOneByName() {
        ActivityController<VanListActivity> vans = fromDrawer(R.id.nav_spr_ana, VanListActivity.class);
        shadowOf(vans.get()).clickMenuItem(R.id.action_add);
        // Unlike the operation screen, this screen is not made visible, since only its text fields
        // and menu are used.
        VanActivity van = next(vans.get(), VanActivity.class).get();
        ((EditText) van.findViewById(R.id.editCode)).setText("ПС");
        ((EditText) van.findViewById(R.id.editName)).setText("Поставщики");
        shadowOf(van).clickMenuItem(R.id.action_ok);
        assertTrue(van.isFinishing());
        vans.pause().resume();

        ListView vanList = vans.get().getListView();
        // Clicking an analytics type opens its own analytics list titled with the type's name.
        vanList.performItemClick(null, 0, vanList.getAdapter().getItemId(0));
        ActivityController<AnaListActivity> anas = next(vans.get(), AnaListActivity.class);
        assertEquals("Поставщики", anas.get().getTitle().toString());
        addAnalytics(anas, "1", "МОЛОЧНЫЙ КОМБИНАТ");
        addAnalytics(anas, "2", "ХЛЕБОЗАВОД");
        assertEquals(2, anas.get().getListView().getCount());

        // The search is expected to filter synchronously, so the adapter can be read straight
        // after the call.
        anas.get().onQueryTextChange("ХЛЕБ");
        ListAdapter found = anas.get().getListView().getAdapter();
        assertEquals(1, found.getCount());
        // The stored id is the type code followed by the typed suffix, "ПС" plus "2" giving "ПС2".
        assertEquals("ПС2", ((AnaEntity) found.getItem(0)).idAna);
        assertEquals("ХЛЕБОЗАВОД", new AnaDao().getEntityByAna("ПС2").name);
    }

    @Test
    public void orderOpensWithItsLines() {
        goods("4810000000011", "МОЛОКО", 5);
        goods("4810000000028", "ХЛЕБ", 0);
        AnaEntity supplier = new AnaEntity();
        supplier.idAna = "ПС1";
        supplier.name = "МОЛОЧНЫЙ КОМБИНАТ";
        new AnaDao().insert(supplier);
        // Both lines use the same order number; the list is expected to show them as one order
        // with a line count of 2.
        orderLine("З-17", "4810000000011", 12);
        orderLine("З-17", "4810000000028", 3);

        ActivityController<OrderListActivity> orders = fromDrawer(R.id.nav_spr_orders, OrderListActivity.class);
        // The order list fills after a short delay on the main looper, so 100 ms is let pass
        // before counting rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = orders.get().getListView();
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("№З-17", ((TextView) row.findViewById(R.id.num)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.count)).getText().toString());

        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        OrderDetailListActivity lines = next(orders.get(), OrderDetailListActivity.class).get();
        ListView detail = lines.getListView();
        assertEquals(2, detail.getCount());
        assertEquals("МОЛОКО", ((TextView) detail.getAdapter().getView(0, null, detail).findViewById(R.id.name)).getText().toString());
        assertEquals("ХЛЕБ", ((TextView) detail.getAdapter().getView(1, null, detail).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void goodsFoundBySearchAndByScan() throws Exception {
        goods("4810000000011", "МОЛОКО", 5);
        goods("4810000000028", "ХЛЕБ", 0);
        // flag bit 5: goods of the internet store (bit 4, field 3 required, is not set)
        DB.getInstance().getDatabase().execSQL("update goods set flags = 32 where barcode = '4810000000028'");
        GoodsListActivity screen = fromDrawer(R.id.nav_spr_goods, GoodsListActivity.class).get();

        ListView list = screen.getListView();
        // Lowercase "молоко" finding "МОЛОКО" shows the name search ignores case.
        search(screen, "молоко");
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.name)).getText().toString().contains("МОЛОКО"));

        Intent scan = new Intent("inventory.barcode.SCAN");
        scan.putExtra("barcode", "4810000000028");
        // The broadcast reaches the screen only once the main looper idles, which the next line
        // does.
        screen.sendBroadcast(scan);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("ХЛЕБ", ((GoodsEntity) list.getAdapter().getItem(0)).name);

        // The row's three-dots button opens a popup menu whose info item shows the goods card in a
        // dialog with a WebView.
        list.getAdapter().getView(0, null, list).findViewById(R.id.dotsMenu).performClick();
        PopupMenu rowMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(rowMenu).getOnMenuItemClickListener().onMenuItemClick(rowMenu.getMenu().findItem(R.id.info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String html = shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Flags 32 set only bit 5, so the internet-store line gets the check image and the field-3
        // line the empty one.
        assertTrue(html.contains("png/check.png\" width=\"16\" height=\"16\"/>" + screen.getString(R.string.FLG_GOODS_INTERNET_STORE)));
        assertTrue(html.contains("png/uncheck.png\" width=\"16\" height=\"16\"/>" + screen.getString(R.string.FLG_GOODS_FIELD3_REQUIRED)));

        search(screen, "481000");
        assertEquals(2, list.getCount());
        // Stock-only mode drops ХЛЕБ, whose stock is 0, leaving МОЛОКО with stock 5.
        shadowOf(screen).clickMenuItem(R.id.action_stock_only);
        search(screen, "481000");
        assertEquals(1, list.getCount());
        assertEquals("МОЛОКО", ((GoodsEntity) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void promotionGoodsIsVoicedInThePriceCheck() throws Exception {
        // flag bit 8: a promotion
        DB.getInstance().getDatabase().execSQL("insert into goods (barcode, naim, flags) values ('4810000000011', 'МОЛОКО', 256)");
        OnlineTest.menuEntry(main, R.string.menu_price_check_title).performClick();
        GoodsListActivity check = next(main, GoodsListActivity.class).get();
        // Promotion voicing is off until this menu item turns it on for the price check.
        shadowOf(check).clickMenuItem(R.id.action_voice_promo_pricechecker);

        check.sendBroadcast(new Intent("inventory.barcode.SCAN").putExtra("barcode", "4810000000011"));
        shadowOf(Looper.getMainLooper()).idle();
        // The sound pool is private to Voices, so it is read by reflection to ask its shadow which
        // sounds played.
        Field pool = Voices.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(Voices.getInstance())).wasResourcePlayed(R.raw.promotion));
    }

    @Test
    public void goodsSearchFieldsNameFieldFour() {
        GoodsListActivity screen = fromDrawer(R.id.nav_spr_goods, GoodsListActivity.class).get();
        shadowOf(screen).clickMenuItem(R.id.action_goods_search_fields);
        android.widget.ListView fields = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists the goods fields that search can use, and index 5 is expected to be
        // named "Поле 4".
        assertEquals("Поле 4", fields.getAdapter().getItem(5).toString());
    }

    @Test
    public void orderDatesInEitherFormListedAsThemselves() {
        orderLine("З-1", "4810000000011", 1);
        orderLine("З-2", "4810000000028", 1);
        orderLine("З-3", "4810000000035", 1);
        // One update gives the three orders dates written in three different forms, chosen per
        // order number.
        DB.getInstance().getDatabase().execSQL("update zayavki set dv = case num when ? then ? when ? then ? else ? end",
                new Object[]{"З-1", "2026-11-20", "З-3", "2026.11.22", "21-11-2026"});
        ListView list = fromDrawer(R.id.nav_spr_orders, OrderListActivity.class).get().getListView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String dates = "";
        for (int i = 0; i < list.getCount(); i++)
            dates += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.date)).getText() + " ";
        // The expected string fixes both the day-month-year form shown for every stored form and
        // the order the list presents the three orders in.
        assertEquals("21-11-2026 22-11-2026 20-11-2026 ", dates);
    }

    private static void search(GoodsListActivity screen, String text) throws InterruptedException {
        // Clearing the adapter first lets the loop below tell a finished search from the previous
        // result.
        screen.getListView().setAdapter(null);
        screen.onQueryTextChange(text);
        // The search result arrives asynchronously; polling up to 500 times with 10 ms sleeps
        // waits at most about five seconds for a new adapter.
        for (int i = 0; i < 500 && screen.getListView().getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void operationSettingsPackIntoFlagsByTheirBits() throws Exception {
        // Every boolean setting with a bit packs into exactly that bit and comes back from it.
        for (Field field : VopPreferences.class.getDeclaredFields()) {
            VopPreference annotation = field.getAnnotation(VopPreference.class);
            // Settings without the annotation, or with a negative bit, have no place in the flags
            // and are skipped.
            if (annotation == null || annotation.bit() < 0)
                continue;
            VopPreferences preferences = new VopPreferences();
            field.setBoolean(preferences, true);
            // Setting one boolean alone must give a flags value with exactly its bit, so no two
            // settings share a bit.
            assertEquals(field.getName(), 1L << annotation.bit(), preferences.flags());
            assertTrue(field.getName(), field.getBoolean(new VopPreferences(1L << annotation.bit())));
        }
        // Four bits set together switch on the four fields checked below while requiredField1
        // stays off, so none of these bits belongs to it.
        VopPreferences fromFlags = new VopPreferences((1L << 24) | (1L << 36) | (1L << 56) | (1L << 57));
        assertFalse(fromFlags.requiredField1);
        assertTrue(fromFlags.requiredField2 && fromFlags.allowOutsideSupplierAssortment
                && fromFlags.allowScanLotFirst && fromFlags.banInvalidLot);
        // The group-header rows of the operation screen have no id and no field.
        assertNull(VopPreferences.Companion.getFieldByID(null));
    }

    @Test
    public void numberFilterRefusesTextOutOfRangeOrWithTooManyDecimals() {
        // typed enters one key at a time, so with 2 decimals the third decimal digit is refused
        // and "12.345" stops at "12.34".
        assertEquals("12.34", typed(new DoubleInputFilter(0, 100, 2), "12.345"));
        // With a maximum of 100, the third key of "101" would make 101 and is refused, leaving
        // "10".
        assertEquals("10", typed(new DoubleInputFilter(0, 100, 2), "101"));
        // A comma is accepted as the decimal separator.
        assertEquals("1,5", typed(new DoubleInputFilter(0, 100, 2), "1,5"));
        // With 0 decimals the point is refused while the digits after it still go in, giving "15".
        assertEquals("15", typed(new DoubleInputFilter(0, 9999, 0), "1.5"));
        // A minus sign is refused when the minimum is 0, but accepted below when the range
        // includes negatives.
        assertEquals("1", typed(new DoubleInputFilter(0, 100, 2), "-1"));
        assertEquals("-1", typed(new DoubleInputFilter(-10, 10, 0), "-1"));
    }

    /**
     * Selecting a drawer item makes MainActivity start the screen, which next then builds from the
     * started intent.
     */
    private <T extends Activity> ActivityController<T> fromDrawer(int item, Class<T> screen) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        return next(main, screen);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // Taking the next started intent removes it from the queue, so each call consumes one
        // navigation step in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, such as which record to edit.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Selects the second tab, which holds the operation's settings list.
     */
    private static RecyclerView settingsTab(VopActivity vop) {
        ((TabLayout) vop.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView settings = vop.findViewById(R.id.lvFlags);
        // Without an explicit measure and layout, the RecyclerView has no bound rows, and
        // findViewHolderForAdapterPosition would return null; 4000 px tall gives every row a
        // place.
        settings.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, 480, 4000);
        return settings;
    }

    private static SwitchCompat switchAt(RecyclerView settings, int position) {
        // Only rows laid out by settingsTab can be found; any other position throws a
        // NullPointerException here.
        return settings.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.on);
    }

    private static ActionMode actionMode(AbsListView list) {
        try {
            // The list keeps its contextual action mode in this private AbsListView field.
            Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
            mode.setAccessible(true);
            return (ActionMode) mode.get(list);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an assertion error, so the test fails instead of
            // throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    private static void addAnalytics(ActivityController<AnaListActivity> anas, String code, String name) {
        shadowOf(anas.get()).clickMenuItem(R.id.action_add);
        AnaActivity ana = next(anas.get(), AnaActivity.class).get();
        EditText editCode = ana.findViewById(R.id.editCode);
        // A new analytics code starts with its type's code, so appending the suffix yields ids
        // like "ПС1".
        assertEquals("ПС", editCode.getText().toString());
        editCode.append(code);
        ((EditText) ana.findViewById(R.id.editName)).setText(name);
        shadowOf(ana).clickMenuItem(R.id.action_ok);
        assertTrue(ana.isFinishing());
        // Pausing and resuming is what makes the list show the newly saved analytics.
        anas.pause().resume();
    }

    private static void goods(String barcode, String name, double quant) {
        GoodsEntity goods = new GoodsEntity();
        goods.barcode = barcode;
        goods.name = name;
        goods.quant = quant;
        // Price is the same for all goods here; quant is the stock that stock-only mode filters
        // on.
        goods.price = 1.5;
        new GoodsDao().insert(goods);
    }

    private static void orderLine(String number, String barcode, double quantity) {
        OrderEntity order = new OrderEntity();
        // Every header gets the current time; the date test overwrites dates afterwards with SQL.
        order.date = new Date();
        order.number = number;
        order.vops = "";
        // Every order points at supplier "ПС1", which orderOpensWithItsLines inserts; the other
        // tests leave it absent.
        order.idSupplier = "ПС1";
        // Each call inserts a new header, and the line is attached to it through the returned row
        // id.
        long id = new OrderDao().insert(order);
        OrderDetailEntity line = new OrderDetailEntity();
        line.barcode = barcode;
        line.quantity = quantity;
        line.price = 2;
        new OrderDetailDao().update(line, id);
    }

    private static String typed(InputFilter filter, String keys) {
        // A real EditText is used so the filter sees each key with the existing text as context.
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setFilters(new InputFilter[]{filter});
        for (char key : keys.toCharArray())
            edit.getText().append(key);
        return edit.getText().toString();
    }
}
