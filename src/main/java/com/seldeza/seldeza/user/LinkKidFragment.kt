/*
 * Shows the link-kid section of the auth flow by binding AuthViewModel's header, empty message,
 * loading flag and add-child text into the layout. The view model comes from the host activity's
 * ViewModelProvider in onAttach, so it is shared with the activity. It is set there, before
 * onCreateView reads it. Changes to fragmentState are observed for as long as the fragment's view
 * exists.
 */
package com.seldeza.seldeza.user

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.app.core.databinding.FragmentLinkKidBinding
import base.app.core.di.ViewModelFactory
import app.core.shared.auth.AuthViewModel
import base.app.core.user.FragmentStateObserver

/**
 * The factory is passed in through the constructor rather than injected into this fragment.
 */
class LinkKidFragment(private val viewModelFactory: ViewModelFactory) : Fragment() {
    lateinit var viewModel: AuthViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoping the provider to the activity returns the same AuthViewModel instance the host
        // activity uses.
        val viewModelProvider = ViewModelProvider(requireActivity(), viewModelFactory)
        viewModel = viewModelProvider.get(AuthViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentLinkKidBinding.inflate(inflater, container, false).apply {
            // Passing the fragment itself lets the layout reach back into it.
            fragment = this@LinkKidFragment

            header = viewModel.header
            emptyMessage = viewModel.emptyMessage
            loading = viewModel.loading
            addChildText = viewModel.addChildText


        }

        // Using viewLifecycleOwner removes the observer when the view is destroyed, even if the
        // fragment itself lives on.
        viewModel.fragmentState.observe(viewLifecycleOwner, FragmentStateObserver(this))

        return binding.root
    }
}
