// Stand-in for the RecyclerTreeView library (package tellh.com.recyclertreeview_lib), which no
// package registry serves. Written from this project's call sites; only what the project uses.
package tellh.com.recyclertreeview_lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * RecyclerView adapter that shows a tree of TreeNode as a flat list: the roots, and under each
 * expanded node its children (recursively). A tap on a row first goes to the
 * OnTreeNodeListener, if one is set; unless that returns true, a node with children is expanded
 * or collapsed and its visible descendants are inserted or removed below it. Each row is indented
 * by its depth in the tree (added to the start padding the row layout already has).
 *
 * The node list passed in is copied; the caller's list is not changed.
 */
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Receives taps on rows. */
    public interface OnTreeNodeListener {
        /**
         * Called when a row is tapped, before the adapter does anything.
         *
         * @return true if the tap was handled here and the node must not be expanded or
         *         collapsed; false to let the adapter toggle it (leaves are never toggled).
         */
        boolean onClick(TreeNode<?> node, RecyclerView.ViewHolder holder);

        /**
         * Hook for showing a node's new expanded state ({@code isExpand}) on its row, for
         * example turning an arrow. The adapter never calls it by itself; a listener calls it
         * from its onClick when it wants to (it then knows the new state is !node.isExpand()).
         */
        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    private static final int INDENT_DP = 24;

    private final List<TreeNode<?>> displayNodes = new ArrayList<>();
    private final List<TreeViewBinder<?>> viewBinders = new ArrayList<>();
    /** Start padding each row view had when inflated, so indentation is added to it. */
    private final WeakHashMap<View, Integer> basePadding = new WeakHashMap<>();
    private OnTreeNodeListener onTreeNodeListener;

    /**
     * @param nodes       the roots of the tree (null means none). Nodes already expanded show
     *                    their children straight away.
     * @param viewBinders one binder per row layout used by the nodes' content.
     */
    public TreeViewAdapter(List<TreeNode<?>> nodes, List<? extends TreeViewBinder<?>> viewBinders) {
        if (viewBinders != null) {
            this.viewBinders.addAll(viewBinders);
        }
        if (nodes != null) {
            for (TreeNode<?> root : nodes) {
                displayNodes.add(root);
                if (root.isExpand()) {
                    collectVisibleDescendants(root, displayNodes);
                }
            }
        }
    }

    public void setOnTreeNodeListener(OnTreeNodeListener onTreeNodeListener) {
        this.onTreeNodeListener = onTreeNodeListener;
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return displayNodes.get(position).getContent().getLayoutId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TreeViewBinder<?> binder = binderFor(viewType);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        basePadding.put(itemView, itemView.getPaddingStart());
        final RecyclerView.ViewHolder holder = binder.provideViewHolder(itemView);
        itemView.setOnClickListener(v -> onRowClicked(holder));
        return holder;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TreeNode<?> node = displayNodes.get(position);
        View itemView = holder.itemView;
        Integer base = basePadding.get(itemView);
        int indent = Math.round(INDENT_DP * itemView.getResources().getDisplayMetrics().density);
        itemView.setPaddingRelative((base != null ? base : 0) + node.getHeight() * indent,
                itemView.getPaddingTop(), itemView.getPaddingEnd(), itemView.getPaddingBottom());
        TreeViewBinder binder = binderFor(node.getContent().getLayoutId());
        binder.bindView(holder, position, node);
    }

    private void onRowClicked(RecyclerView.ViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        TreeNode<?> node = displayNodes.get(position);
        if (onTreeNodeListener != null && onTreeNodeListener.onClick(node, holder)) {
            return;
        }
        if (!node.isLeaf()) {
            toggle(node, position);
        }
    }

    /** Expands or collapses the node shown at {@code position}. */
    private void toggle(TreeNode<?> node, int position) {
        if (node.isExpand()) {
            List<TreeNode<?>> shown = new ArrayList<>();
            collectVisibleDescendants(node, shown);
            node.collapse();
            displayNodes.subList(position + 1, position + 1 + shown.size()).clear();
            notifyItemRangeRemoved(position + 1, shown.size());
        } else {
            node.expand();
            List<TreeNode<?>> shown = new ArrayList<>();
            collectVisibleDescendants(node, shown);
            displayNodes.addAll(position + 1, shown);
            notifyItemRangeInserted(position + 1, shown.size());
        }
    }

    /**
     * Appends, in display order, the descendants of an expanded {@code node} that are visible:
     * its children, and the children of those that are expanded, and so on.
     */
    private static void collectVisibleDescendants(TreeNode<?> node, List<TreeNode<?>> out) {
        for (TreeNode<?> child : node.getChildList()) {
            out.add(child);
            if (child.isExpand()) {
                collectVisibleDescendants(child, out);
            }
        }
    }

    private TreeViewBinder<?> binderFor(int layoutId) {
        for (TreeViewBinder<?> binder : viewBinders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        throw new IllegalStateException("No TreeViewBinder for layout id 0x"
                + Integer.toHexString(layoutId));
    }
}
