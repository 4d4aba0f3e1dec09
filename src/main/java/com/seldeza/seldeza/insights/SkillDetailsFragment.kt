/*
 * Shows one kid's proficiency in one skill, chosen by navigation arguments, next to a sample
 * question rendered as HTML in a WebView. onAttach fetches the activity-scoped InsightsViewModel
 * from the injected factory. onCreate then builds a LiveData for the proficiency row and starts
 * loading the question HTML, both before any view exists. onCreateView inflates one of two
 * layouts, binds those LiveData objects and observes navigation and messages. The callbacks must
 * run in that order, because each one reads fields that the earlier one sets.
 */
package com.seldeza.seldeza.insights

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.room.RoomSQLiteQuery
import d.a.a.a.InsightsViewModel
import d.a.a.a.MessageObserver
import d.a.a.a.NavigateObserver
import d.a.a.a.SkillDetailsArgs
import d.a.a.i0.FragmentSkillDetailsBinding
import d.a.a.i0.FragmentSkillDetailsHighBinding
import d.a.a.j0.z.SkillProficiencyDetails
import d.a.a.j0.z.SkillProficiencyQuery
import d.a.a.s0.ViewCounter
import kotlinx.coroutines.launch

class SkillDetailsFragment(
    private val viewModelFactory: InsightsViewModel.ViewModelFactory
) : Fragment() {

    private val args by navArgs<SkillDetailsArgs>()
    private lateinit var viewModel: InsightsViewModel
    private lateinit var webView : WebView
    private lateinit var skillProficiency : LiveData<SkillProficiencyDetails>
    private lateinit var questionHtmlLiveData: LiveData<String>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Because the provider is keyed to the activity, every fragment in that activity that asks
        // for InsightsViewModel gets this same instance, along with its viewCounts and
        // detailsState.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)
            .get(InsightsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val kidId = args.kidId
        val skillId = args.skillId
        val dao = viewModel.repository.skillProficiencyDao
        // The second argument is the number of placeholders in the query. The bind indices below
        // are 1-based: index 1 is the kid and index 2 is the skill. LIMIT 1 means the query
        // returns at most one row.
        val query = RoomSQLiteQuery.acquire(
            "SELECT sp.kid_id as kid_id, s.id as skill_id, s.name as name, s.national_average as national_average, s.national_student_number as national_student_number, sp.proficiency as proficiency, sp.proficiency_level as proficiency_level, sp.high_score_level as high_score_level, s.sample_question_id as sample_question_id FROM skill_proficiencies sp INNER JOIN skills s ON sp.skill_id = s.id WHERE sp.kid_id = ? AND sp.skill_id = ? LIMIT 1",
            2
        )
        query.bindLong(1, kidId)
        query.bindLong(2, skillId)
        // The LiveData re-runs SkillProficiencyQuery whenever either listed table changes while it
        // is observed. The false argument means the query does not run inside a transaction.
        skillProficiency = dao.db.invalidationTracker.createLiveData(
            arrayOf("skill_proficiencies", "skills"),
            false,
            SkillProficiencyQuery(dao, query)
        )
        val sampleQuestionId = args.sampleQuestionId
        val questionHtml = MutableLiveData<String>()
        // The load runs in viewModelScope, so it is cancelled only when the view model is cleared,
        // not when this fragment goes away. The result reaches the page through questionHtml.
        viewModel.viewModelScope.launch {
            viewModel.loadQuestionHtml(sampleQuestionId, questionHtml)
        }
        questionHtmlLiveData = questionHtml
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view : View
        // A layout value of 0 selects the full layout with the view counter and its buttons. Any
        // other value binds only the toolbar, the proficiency and the web view.
        if (args.layout == 0) {
            val binding = FragmentSkillDetailsBinding.inflate(inflater, container, false)
            binding.lifecycleOwner = viewLifecycleOwner
            binding.toolBarContent.title = args.title
            binding.toolBarContent.subtitle = args.subtitle
            binding.viewModel = viewModel.detailsState
            binding.toolBarContent.backButton.setOnClickListener {
                findNavController().navigateUp()
            }
            // viewCounts is keyed by (topicId, skillId) pairs. A pair with no entry shows 0.
            viewModel.viewCounts.observe(viewLifecycleOwner) { viewCounts ->
                val viewCount =
                    viewCounts[args.topicId to args.skillId] ?: 0
                binding.txtViewCount.text = viewCount.toString()
                ViewCounter.setCount(binding.txtViewCount, viewCount)
            }

            binding.increaseButton.setOnClickListener {
                // Both buttons send a delta for the same key. The observer above redraws the count
                // once viewCounts changes.
                viewModel.updateCount(args.topicId to args.skillId, +1)
            }
            binding.decreaseButton.setOnClickListener {
                viewModel.updateCount(args.topicId to args.skillId, -1)
            }

            binding.skillProficiency = skillProficiency
            webView = binding.webView
            view = binding.root
        } else {
            val binding = FragmentSkillDetailsHighBinding.inflate(inflater, container, false)
            binding.lifecycleOwner = viewLifecycleOwner
            binding.toolBarContent.title = args.title
            binding.toolBarContent.subtitle = args.subtitle
            binding.toolBarContent.backButton.setOnClickListener {
                findNavController().navigateUp()
            }
            binding.skillProficiency = skillProficiency
            webView = binding.webView
            view = binding.root
        }

        // Both branches assign webView, so it is always initialized by this point whichever layout
        // was chosen.
        webView.settings.javaScriptEnabled = true
        // The sample question is display-only: all touches are consumed
        webView.setOnTouchListener(NoOpTouchListener)
        // The base URL lets the HTML refer to files in the app's assets folder by relative path.
        questionHtmlLiveData.observe(viewLifecycleOwner) { html ->
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", null, null)
        }

        // These observers are tied to viewLifecycleOwner, so they are removed when the view is
        // destroyed, and recreating the view does not stack duplicates.
        viewModel.navigation.observe(viewLifecycleOwner, NavigateObserver(this))
        viewModel.messages.observe(viewLifecycleOwner, MessageObserver(this))

        return view
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Paired with endScreen in onPause, so each visible stretch of the screen is reported as
        // one start/end span.
        viewModel.screenTracker.startScreen("SkillDetails")
    }

    override fun onPause() {
        super.onPause()
        viewModel.screenTracker.endScreen("SkillDetails")
    }

    /**
     * Declared as an object, so a single stateless instance serves every fragment.
     */
    object NoOpTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?) = true
    }
}
