/*
 * Shows the syllabus selection screen by inflating its data-bound layout and giving the toolbar
 * the activity-scoped SkillDetailsViewModel. The back button goes to the host's navigation
 * callbacks. Screen tracking starts in onStart and ends in onStop under the same screen name.
 */
package com.seldeza.seldeza.insights

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.common.core.NavigationCallbacks
import app.common.core.databinding.FragmentSyllabusSelectionBinding

/**
 * The factory arrives through the constructor, so the fragment manager needs a fragment factory
 * that can supply it.
 */
class SyllabusSelectionFragment(
    private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory
) : Fragment() {

    private var callbacks: NavigationCallbacks? = null
    private lateinit var viewModel: SkillDetailsViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null when the host does not implement NavigationCallbacks, and then the back
        // button does nothing.
        callbacks = context as? NavigationCallbacks
        // Scoped to the activity, so other fragments that get SkillDetailsViewModel from the same
        // activity share this instance.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        FragmentSyllabusSelectionBinding.inflate(
            inflater,
            container,
            false
        ).let { dataBinding ->
            dataBinding.lifecycleOwner = viewLifecycleOwner
            dataBinding.fragment = this
            dataBinding.toolBarContent.run {
                setViewModel(this@SyllabusSelectionFragment.viewModel)
                backButton.setOnClickListener { callbacks?.onNavigateBack() }
            }
            return dataBinding.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onStart() {
        super.onStart()
        viewModel.screenTracker.startScreen("SyllabusSelection")
    }

    override fun onStop() {
        super.onStop()
        viewModel.screenTracker.endScreen("SyllabusSelection")
    }

}
