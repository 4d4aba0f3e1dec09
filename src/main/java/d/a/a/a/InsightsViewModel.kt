/*
 * Holds the state of a skill's screens. loadQuestionHtml fills a caller's LiveData with the sample
 * question. updateCount keeps the per-skill view counts. The homework flow goes in a fixed order:
 * DetailsState.assignHomework fills the form fields skill, details and selectedDate, then sends
 * navigation. saveEnabled follows those same three fields, and saveHomework reads them to post the
 * homework. The outcome comes back through success or error.
 */
package d.a.a.a

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.core.shared.ui.ErrorMessage
import com.seldeza.api.ApiException
import com.seldeza.seldeza.R
import com.seldeza.seldeza.insights.Once
import d.a.a.c.ScreenTracker
import d.a.a.j0.z.SkillProficiencyDetails
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate

/** A skill's screens, shared at activity scope: its details (sample question, view counts) and homework for it. */
class InsightsViewModel(val repository: InsightsRepository, val screenTracker: ScreenTracker, private val context: Context) : ViewModel() {
    val detailsState = DetailsState()
    /** How many times the parent means to view each (topic, skill)'s sample question, 0 to MAX_VIEW_COUNT. */
    val viewCounts = MutableLiveData<Map<Pair<Long, Long>, Int>>(emptyMap())
    /**
     * Navigation and messages are wrapped in Once. The observers in SkillDetailsObservers act only
     * on a non-null take(), so each value is handled once.
     */
    val navigation = MutableLiveData<Once<Int>>()
    val messages = MutableLiveData<Once<String>>()
    val skill = MutableLiveData<SkillProficiencyDetails?>()
    val details = MutableLiveData("")
    val selectedDate = MutableLiveData<LocalDate?>()
    val dateSelected: LiveData<LocalDate?> = selectedDate
    /**
     * The mediator recomputes from all three current values whenever any source changes. For
     * example, with a skill and a date set but details "  ", the value is false because blank
     * details do not count.
     */
    val saveEnabled = MediatorLiveData<Boolean>().apply {
        val update = { _: Any? -> value = skill.value != null && !details.value.isNullOrBlank() && selectedDate.value != null }
        addSource(skill, update)
        addSource(details, update)
        addSource(selectedDate, update)
    }
    val error = MutableLiveData<ErrorMessage?>()
    val success = MutableLiveData<String?>()

    /** What the detailed skill layout binds: the question's loading flag and the homework button. */
    inner class DetailsState {
        val loading = MutableLiveData(false)

        /** Opens an empty homework form for the skill. */
        fun assignHomework(skill: SkillProficiencyDetails?) {
            // If the skill is null, the method returns before anything changes, so the form keeps
            // its old values and there is no navigation.
            this@InsightsViewModel.skill.value = skill ?: return
            details.value = ""
            selectedDate.value = null
            error.value = null
            success.value = null
            // Navigation is sent last, so the form screen opens with the fields already cleared.
            navigation.value = Once(R.id.assignHomeWorkFragment)
        }
    }

    /**
     * The LiveData values are set with .value, so this must run on the main thread. The loading
     * flag goes back to false after a success or an ApiException.
     */
    suspend fun loadQuestionHtml(questionId: Long, html: MutableLiveData<String>) {
        detailsState.loading.value = true
        try {
            html.value = repository.api.get("/questions/$questionId").getString("html")
        } catch (e: ApiException) {
            messages.value = Once(context.getString(R.string.sample_question_error, e.message))
        }
        detailsState.loading.value = false
    }

    fun updateCount(key: Pair<Long, Long>, delta: Int) {
        val counts = viewCounts.value!!
        // A new map is assigned each time, so observers see a new value. A missing key starts at
        // 0, and the result is clamped: 10 plus 1 stays 10, and 0 minus 1 stays 0.
        viewCounts.value = counts + (key to ((counts[key] ?: 0) + delta).coerceIn(0, MAX_VIEW_COUNT))
    }

    /** Saves the homework for the skill's child on the server; error or success tells how it went. */
    fun saveHomework() {
        // Without a skill, or (on the next line) without a date, the method returns before
        // launching, so nothing is sent.
        val skill = skill.value ?: return
        val homework = JSONObject().put("skillId", skill.skillId).put("details", details.value).put("dueDate", selectedDate.value ?: return)
        // Runs in viewModelScope, so the request is cancelled when the view model is cleared.
        viewModelScope.launch {
            try {
                repository.api.post("/kids/${skill.kidId}/homework", homework)
                success.value = context.getString(R.string.homework_assigned, skill.name)
            } catch (e: ApiException) {
                // Falls back to an empty text when the exception has no message.
                error.value = ErrorMessage(e.message ?: "", context.getString(R.string.homework_error_recovery), null)
            }
        }
    }

    class ViewModelFactory(private val repository: () -> InsightsRepository, private val screenTracker: ScreenTracker, private val context: Context) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = InsightsViewModel(repository(), screenTracker, context) as T
    }

    companion object {
        const val MAX_VIEW_COUNT = 10
    }
}
