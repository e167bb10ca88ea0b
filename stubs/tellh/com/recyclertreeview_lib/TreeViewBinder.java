// Stand-in for the RecyclerTreeView library (package tellh.com.recyclertreeview_lib), which no
// package registry serves. Written from this project's call sites; only what the project uses.
package tellh.com.recyclertreeview_lib;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Creates and fills the rows of one layout for TreeViewAdapter. The adapter inflates
 * getLayoutId() for every node whose content has that layout id, wraps the view with
 * provideViewHolder and calls bindView on each bind.
 */
public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> implements LayoutItemType {

    /** Wraps a freshly inflated row of getLayoutId(). */
    public abstract VH provideViewHolder(View itemView);

    /** Fills the row at adapter position {@code position} for {@code node}. */
    public abstract void bindView(VH holder, int position, TreeNode<?> node);

    /** A plain RecyclerView holder with a findViewById shortcut on its row. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View rootView) {
            super(rootView);
        }

        public <T extends View> T findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }
    }
}
