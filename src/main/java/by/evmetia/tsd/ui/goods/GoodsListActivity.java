package by.evmetia.tsd.ui.goods;

import by.evmetia.tsd.ui.global.activities.ListActivity;

/**
 * The goods reference: search, stock-only filter and the goods' info.
 */
public class GoodsListActivity extends ListActivity {
}
