/*
 * Builds a screen from FragmentAssignHomeWorkBinding whose skill, details and saveEnabled values
 * come from the activity-scoped InsightsViewModel, with the fragment itself passed to the layout.
 * DateSetListener turns a date picked in a DatePickerDialog into a LocalDate on
 * viewModel.selectedDate. The view model's dateSelected, error and success streams each go to
 * their own observer, tied to the view lifecycle. onAttach must run before onCreateView, because
 * the binding reads the view model.
 */
package com.seldeza.seldeza.insights

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import app.mobile.core.insights.DateSelectedObserver
import app.mobile.core.insights.ErrorObserver
import d.a.a.a.InsightsViewModel
import app.mobile.core.insights.SuccessObserver
import app.mobile.core.databinding.FragmentAssignHomeWorkBinding
import java.time.LocalDate

class AssignHomeWorkFragment(
	private val viewModelFactory: InsightsViewModel.ViewModelFactory
): Fragment() {

	private lateinit var binding: FragmentAssignHomeWorkBinding
	private lateinit var viewModel: InsightsViewModel
	private fun requireBinding(): FragmentAssignHomeWorkBinding = binding
	private val dateSetListener = DateSetListener()
	private var dialog: Dialog? = null

	inner class DateSetListener: DatePickerDialog.OnDateSetListener {
		/**
		 * For example, year y, month 2 and day 5 from the picker become LocalDate.of(y, 3, 5).
		 */
		override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
			// The picker's month is zero-based
			viewModel.selectedDate.value = LocalDate.of(year, month + 1, dayOfMonth)
		}

	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The activity scope shares this view model with other fragments of the same activity, so
		// values set here outlive this screen.
		viewModel = ViewModelProvider(requireActivity(), viewModelFactory)[InsightsViewModel::class.java]
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		binding = FragmentAssignHomeWorkBinding.inflate(inflater, container, false).apply {
			// Using the view's lifecycle stops bound LiveData from updating views that have been
			// destroyed.
			lifecycleOwner = viewLifecycleOwner
			toolbar.backButton.setOnClickListener {
				// Goes back to the previous destination in the navigation graph.
				findNavController().navigateUp()
			}
			skill = viewModel.skill
			fragment = this@AssignHomeWorkFragment
			details = viewModel.details
			saveEnabled = viewModel.saveEnabled
		}
		// These observers are added again with each new view, and the old ones are removed along
		// with the previous view's lifecycle.
		viewModel.dateSelected.observe(viewLifecycleOwner, DateSelectedObserver(this))
		viewModel.error.observe(viewLifecycleOwner, ErrorObserver(this))
		viewModel.success.observe(viewLifecycleOwner, SuccessObserver(this))
		return requireBinding().root
	}

	override fun onResume() {
		super.onResume()
	}

}
