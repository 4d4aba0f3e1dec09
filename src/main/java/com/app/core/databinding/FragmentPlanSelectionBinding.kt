/*
 * Binds the plan-selection layout, whose continue button navigates to choosing a relationship
 * through the fragment's nav controller.
 */
package com.app.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.PlanSelectionFragment
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of fragment_plan_selection: the plans, and a button that goes on to choosing a relationship. */
class FragmentPlanSelectionBinding(root: View) : LayoutBinding(root, 1) {
    var fragment: PlanSelectionFragment? = null
        set(value) { field = value; bindVariable(0, value) }

    init {
        root.findViewById<View>(R.id.continue_button).setOnClickListener {
            // The fragment is read at click time, and while it is unset the safe calls make the
            // click do nothing.
            fragment?.findNavController()?.navigate(R.id.action_planSelectionFragment_to_chooseRelationshipFragment)
        }
    }

    /**
     * No view shows the fragment variable, so there is nothing to refresh.
     */
    override fun bind() {}

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, container: ViewGroup?, attach: Boolean) =
            FragmentPlanSelectionBinding(inflater.inflate(R.layout.fragment_plan_selection, container, attach))
    }
}
