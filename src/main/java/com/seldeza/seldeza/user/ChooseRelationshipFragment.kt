/*
 * Lets the user pick a relationship type to a kid. If the user already has relationships, the
 * selected kid's relationship is updated through the shared AuthViewModel. Otherwise the choice is
 * stored on the view model and navigation moves on to the link-kid screen. hasRelationships
 * decides which path is taken, and onCreateView sets it from the fragment arguments.
 */
package com.seldeza.seldeza.user

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.client.core.databinding.FragmentChooseRelationshipBinding
import app.core.shared.auth.AuthViewModel
import app.core.shared.auth.selectedKid
import base.app.core.di.ViewModelFactory
import app.client.core.login.ChooseRelationshipFragmentArgs
import com.app.core.model.profile.relationship.RelationshipType
import com.seldeza.seldeza.R
import kotlinx.coroutines.launch

class ChooseRelationshipFragment(private val viewModelFactory: ViewModelFactory) : Fragment() {

    private val args by navArgs<ChooseRelationshipFragmentArgs>()

    private lateinit var viewModel: AuthViewModel

    /**
     * Stays false until onCreateView runs; onRelationshipSelected reads it.
     */
    private var hasRelationships = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The same activity-scoped instance that AuthFragment uses.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(AuthViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentChooseRelationshipBinding.inflate(inflater, container, false)
        binding.fragment = this
        // True if either the raw "HAS_RELATIONSHIPS" argument or the navArgs flag is true; a
        // missing bundle counts as false.
        hasRelationships = (arguments?.getBoolean("HAS_RELATIONSHIPS", false) ?: false) || args.hasRelationships
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun onRelationshipSelected(relationshipType: RelationshipType) {
        if (hasRelationships) {
            val kid = viewModel.session.selectedKid
            // With no selected kid, the tap does nothing and no error is shown.
            if (kid != null) {
                viewModel.progressTitle.value = viewModel.context.getString(R.string.update_kid_relationship_progress_title)
                viewModel.viewModelScope.launch {
                    viewModel.updateKidRelationship(kid, relationshipType)
                }
            }
        } else {
            // Stored on the activity-scoped view model before navigating, with an empty Bundle
            // passed as the destination's arguments.
            viewModel.selectedRelationship = relationshipType
            findNavController().navigate(R.id.action_chooseRelationshipFragment_to_linkKidFragment, Bundle())
        }
    }
}
