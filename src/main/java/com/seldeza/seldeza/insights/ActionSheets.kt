/*
 * Two bottom sheets read the SkillDetailsViewModel at activity scope, so their choices change the
 * same state the topic screens observe. The level sheet builds one row per standard level and
 * passes the row's level, with the high-score switch's state, to selectLevel. The syllabus sheet
 * reuses the same layout without the switch and offers one row that opens the syllabus screen
 * through the main nav host.
 */
package com.seldeza.seldeza.insights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.settings.LevelOptions.LevelMode

/** Lists the child's levels, with a switch for the high-score mode; a choice loads that level in the mode. */
class LevelSelectionActionSheet(private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory) : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Activity scope gives the sheet the view model instance the topic screens already use,
        // not a new one.
        val viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
        val view = inflater.inflate(R.layout.sheet_level_selection, container, false)
        val highScores = view.findViewById<CheckBox>(R.id.highScoresMode)
        // The switch starts from the current mode, and a row tap reads it again, so toggling it
        // before choosing counts.
        highScores.isChecked = viewModel.levelModeLiveData.value == LevelMode.HighScores
        val options = view.findViewById<LinearLayout>(R.id.options)
        // Rows always come from the standard levels, whatever the mode. They are read once when
        // the view is created, so a null or empty list gives a sheet without rows.
        for (level in viewModel.levelsLiveData(LevelMode.Standard).value.orEmpty()) {
            options.addView((inflater.inflate(R.layout.item_option, options, false) as TextView).apply {
                text = level.name
                setOnClickListener {
                    // Dismissed before selectLevel, and the level is taken from the row's own
                    // TopicLevel, not from its text.
                    dismiss()
                    viewModel.selectLevel(level.level, if (highScores.isChecked) LevelMode.HighScores else LevelMode.Standard)
                }
            })
        }
        return view
    }

    companion object {
        /** Shows the sheet, built by the activity's fragment factory. */
        fun show(activity: FragmentActivity) = with(activity.supportFragmentManager) {
            // The sheet's constructor takes the view model factory, so it is built through the
            // activity's fragment factory.
            val sheet = fragmentFactory.instantiate(activity.classLoader, LevelSelectionActionSheet::class.java.name) as LevelSelectionActionSheet
            sheet.show(this, "LEVEL_SELECTION_ACTION_SHEET")
        }
    }
}

/** Names the child's syllabus and leads to the syllabus screen to choose another. */
class SyllabusSelectionActionSheet(private val viewModelFactory: SkillDetailsViewModel.ViewModelFactory) : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(SkillDetailsViewModel::class.java)
        val view = inflater.inflate(R.layout.sheet_level_selection, container, false)
        // With no syllabus yet, the title reads no_syllabus.
        view.findViewById<TextView>(R.id.title).text = viewModel.syllabus.value?.name ?: getString(R.string.no_syllabus)
        // The shared layout's high-score switch is hidden here because syllabus topics are not
        // chosen by mode.
        view.findViewById<View>(R.id.highScoresMode).visibility = View.GONE
        val options = view.findViewById<LinearLayout>(R.id.options)
        options.addView((inflater.inflate(R.layout.item_option, options, false) as TextView).apply {
            setText(R.string.change_syllabus)
            setOnClickListener {
                // Navigation goes through the activity's main_nav_fragment host before the sheet
                // dismisses itself.
                requireActivity().findNavController(R.id.main_nav_fragment).navigate(R.id.syllabusSelectionFragment)
                dismiss()
            }
        })
        return view
    }
}
