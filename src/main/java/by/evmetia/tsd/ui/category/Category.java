/*
 * Wraps a stored category record as a tree view row item. Every instance reports the same row
 * layout, so the tree adapter draws all categories alike.
 */
package by.evmetia.tsd.ui.category;

import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.entity.CategoryEntity;

import tellh.com.recyclertreeview_lib.LayoutItemType;

public final class Category implements LayoutItemType {
    private final CategoryEntity data;

    public Category(CategoryEntity data) {
        this.data = data;
    }

    public CategoryEntity getData() {
        return data;
    }

    @Override
    public int getLayoutId() {
        return R.layout.row_category_item;
    }
}
