/*
 * Inflates the plan-selection layout with data binding and exposes the fragment itself to the
 * layout as its fragment variable. Because the ViewModelFactory comes through the constructor,
 * this fragment must be built by a FragmentFactory. In onAttach it reuses the activity-scoped
 * ViewModel, so it shares state with LoginActivity.
 */
package com.seldeza.seldeza.user

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.viewModels
import androidx.fragment.app.Fragment

import com.app.core.databinding.FragmentPlanSelectionBinding
import app.core.shared.auth.AuthViewModel as LoginViewModel
import base.app.core.di.ViewModelFactory

class PlanSelectionFragment(private val viewModelFactory: ViewModelFactory) : Fragment() {
    private lateinit var binding: FragmentPlanSelectionBinding
    private lateinit var viewModel: LoginViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = requireActivity().viewModels<LoginViewModel> { viewModelFactory }.value
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPlanSelectionBinding.inflate(inflater, container, false)
        // Ties LiveData bindings to the view lifecycle, so updates stop once the view is
        // destroyed.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.fragment = this
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
    }
}
