/*
 * Makes tapping a non-leaf tree node animate its arrow. The adapter is built over the given root
 * nodes and binders, and its click handler is installed once in init.
 */
package by.evmetia.tsd.ui.category

import androidx.recyclerview.widget.RecyclerView

import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewAdapter
import tellh.com.recyclertreeview_lib.TreeViewBinder

class CategoryAdapter(nodes: List<TreeNode<*>>?, viewBinders: List<TreeViewBinder<*>>)
    : TreeViewAdapter(nodes, viewBinders) {

    interface OnClickTreeNodeListener {

    }

    val clickTreeNodeListener: OnClickTreeNodeListener?
        get() = null

    init {
        setOnTreeNodeListener(object : OnTreeNodeListener {
            override fun onClick(node: TreeNode<*>, holder: RecyclerView.ViewHolder): Boolean {
                val onClickTreeNodeListener = clickTreeNodeListener
                // Leaf nodes get no arrow animation.
                if (!node.isLeaf) {
                    // Rotate the arrow of the node.
                    onToggle(!node.isExpand, holder)
                }
                return false
            }

            override fun onToggle(isExpand: Boolean, holder: RecyclerView.ViewHolder) {
                // The cast expects every holder to come from CategoryNodeBinder. rotationBy is
                // relative, so expanding turns a 0-degree arrow to 90 and collapsing turns it from
                // 90 back to 0.
                val ivArrow = (holder as CategoryNodeBinder.ViewHolder).ivArrow
                val rotateDegree = if (isExpand) 90 else -90
                ivArrow.animate().rotationBy(rotateDegree.toFloat()).start()
            }
        })
    }

    companion object {

    }
}
