/*
 * Wires the three relationship buttons to the fragment held in the binding. A tap passes that
 * button's RelationshipType to the fragment's onRelationshipSelected.
 */
package app.client.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.core.model.profile.relationship.RelationshipType
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.ChooseRelationshipFragment
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_choose_relationship: one button per relationship, each telling the fragment. */
class FragmentChooseRelationshipBinding(root: View) : LayoutBinding(root, 1) {
    var fragment: ChooseRelationshipFragment? = null
        set(value) { field = value; bindVariable(0, value) }

    /**
     * Listeners are set once, at construction, and read fragment only when tapped. A fragment set
     * later still gets the choice, and a tap before any fragment is set does nothing.
     */
    init {
        mapOf(
            R.id.father_button to RelationshipType.Father,
            R.id.mother_button to RelationshipType.Mother,
            R.id.guardian_button to RelationshipType.Guardian
        ).forEach { (id, type) -> root.findViewById<View>(id).setOnClickListener { fragment?.onRelationshipSelected(type) } }
    }

    override fun bind() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentChooseRelationshipBinding(inflater.inflate(R.layout.fragment_choose_relationship, container, attach))
    }
}
