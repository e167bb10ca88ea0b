// Stand-in for the RecyclerTreeView library (package tellh.com.recyclertreeview_lib), which no
// package registry serves. Written from this project's call sites; only what the project uses.
package tellh.com.recyclertreeview_lib;

import androidx.annotation.LayoutRes;

/**
 * Something that knows which row layout shows it. TreeViewAdapter uses the content's layout id
 * as the view type and picks the TreeViewBinder whose getLayoutId() returns the same id.
 */
public interface LayoutItemType {
    @LayoutRes
    int getLayoutId();
}
