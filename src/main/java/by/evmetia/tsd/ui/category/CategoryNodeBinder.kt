/*
 * Binds a category tree node to a row that shows its name and an expand arrow. The view holder
 * looks up the arrow and name views once, and bindView resets the arrow and then sets its angle
 * from the node's expand state, so a reused row keeps no rotation left over from the adapter's
 * animations.
 */
package by.evmetia.tsd.ui.category

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import by.evmetia.tsd.R
import by.evmetia.tsd.data.database.entity.CategoryEntity

import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewBinder

class CategoryNodeBinder : TreeViewBinder<CategoryNodeBinder.ViewHolder>() {
    class ViewHolder(itemView: View?) : TreeViewBinder.ViewHolder(itemView) {
        /**
         * The as ImageView cast throws if itemView is null or has no iv_arrow view.
         */
        val ivArrow: ImageView = itemView?.findViewById<View>(R.id.iv_arrow) as ImageView
        val tvName: TextView = itemView?.findViewById<View>(R.id.tv_name) as TextView
    }

    override fun provideViewHolder(itemView: View?): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun getLayoutId(): Int {
        return R.layout.row_category_item
    }

    override fun bindView(holder: ViewHolder?, position: Int, node: TreeNode<*>?) {
        // Update arrow direction.
        holder?.ivArrow?.rotation = 0.0F
        // Set arrow icon.
        holder?.ivArrow?.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24)
        // Update arrow direction.
        val rotateDegree = if (node!!.isExpand) 90.0F else 0.0F
        // Expanded nodes show 90 degrees, matching the +90 that the adapter's onToggle adds;
        // collapsed nodes show 0.
        holder?.ivArrow?.rotation = rotateDegree
        // The node content must be a Category that wraps a CategoryEntity, or these casts throw
        // ClassCastException.
        val dir = node.content as Category
        val data = dir.data as CategoryEntity
        // Update item text.
        holder?.tvName?.text = data.name
        // Update item layout for leaf node
        if (node.isLeaf) {
            // INVISIBLE rather than GONE keeps the arrow's space, so leaf names stay aligned with
            // their siblings.
            holder?.ivArrow?.visibility = View.INVISIBLE
        } else {
            holder?.ivArrow?.visibility = View.VISIBLE
        }
    }
}
