/*
 * Lists linked children through ListAdapter's diffing and appends one extra add-child row past the
 * end of currentList. Row count, view type and getItem all key off currentList.size. As a result,
 * the extra row is the only one where getItem returns null, and onBindViewHolder uses that null to
 * tell the two kinds of row apart.
 */
package base.app.core.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import base.app.core.model.link.KidLink
import com.seldeza.seldeza.R

/**
 * One row per linked child (view type 1: tap selects, the edit button edits) and a last row that
 * adds a child (view type 0).
 */
class LinkKidAdapter(
    private val onSelect: (KidLink) -> Unit,
    private val onEdit: (KidLink) -> Unit,
    private val onAddChild: () -> Unit
) : ListAdapter<KidLink, RecyclerView.ViewHolder>(SameKid) {

    /**
     * The count is one more than the list, so 2 children give 3 rows: positions 0 and 1 are
     * children and 2 is add-child.
     */
    override fun getItemCount() = currentList.size + 1

    override fun getItemViewType(position: Int) = if (position < currentList.size) 1 else 0

    /** The child of a row, or null for the add-child row. */
    public override fun getItem(position: Int): KidLink? = currentList.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.item_kid_link else R.layout.item_add_child
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val kidLink = getItem(position)
        if (kidLink == null) {
            // The add-child row's layout has no name or edit button, so binding returns before
            // looking them up.
            holder.itemView.setOnClickListener { onAddChild() }
            return
        }
        holder.itemView.findViewById<TextView>(R.id.kid_name_text).text = kidLink.kid.name
        holder.itemView.setOnClickListener { onSelect(kidLink) }
        holder.itemView.findViewById<View>(R.id.edit_button).setOnClickListener { onEdit(kidLink) }
    }

    private object SameKid : DiffUtil.ItemCallback<KidLink>() {
        /**
         * Rows match by child id, and a row is redrawn when any field of its KidLink differs.
         */
        override fun areItemsTheSame(oldItem: KidLink, newItem: KidLink) = oldItem.kid.id == newItem.kid.id
        override fun areContentsTheSame(oldItem: KidLink, newItem: KidLink) = oldItem == newItem
    }
}
