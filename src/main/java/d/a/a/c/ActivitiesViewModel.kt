package d.a.a.c

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import d.a.a.j0.Session
import d.a.a.j0.z.DailySummary
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The selected child's daily summaries and daily, weekly and monthly aggregates, loaded from the
 * server when the child changes and on every refresh.
 */
class ActivitiesViewModel(private val api: ApiClient, private val session: Session) : ViewModel() {
    /** When the data was last loaded; its date is the day titled "today". */
    val referenceDate = MutableLiveData<LocalDateTime>()
    val bottomItems = MutableLiveData<List<DailySummary>>()
    val aggregates = MutableLiveData<Map<AggregateType, List<Aggregate>>>()
    val refreshing = MutableLiveData(false)
    val handler = Handler(Looper.getMainLooper())
    val analytics = ScreenTracker()
    var pendingScrollPosition: Int? = null

    /** Refreshes, then posts itself again an hour later; the fragment removes it on pause. */
    val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, DateUtils.HOUR_IN_MILLIS)
        }
    }

    // A newly selected child's list starts at its first day.
    private val kidObserver = Observer<Long> {
        pendingScrollPosition = 0
        refresh()
    }

    init {
        session.selectedKidId.observeForever(kidObserver)
    }

    fun refresh() {
        val kidId = session.selectedKidId.value ?: return
        refreshing.value = true
        viewModelScope.launch {
            try {
                val summaries = api.get("/kids/$kidId/summaries").getJSONArray("data")
                val totals = api.get("/kids/$kidId/aggregates")
                referenceDate.value = LocalDateTime.now()
                bottomItems.value = summaries.objects().map { DailySummary(it.getInt("date"), it.getInt("totalAttempts"), it.getInt("numCorrect")) }
                aggregates.value = AggregateType.values().associateWith { type ->
                    totals.getJSONArray(type.name.lowercase()).objects().map {
                        Aggregate(LocalDate.ofEpochDay(it.getLong("date")), it.getInt("totalAttempts"), it.getInt("numCorrect"))
                    }
                }
            } catch (e: ApiException) {
                // The screen keeps what it showed; a later refresh tries again.
            } finally {
                refreshing.value = false
            }
        }
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    override fun onCleared() {
        session.selectedKidId.removeObserver(kidObserver)
        handler.removeCallbacks(refreshRunnable)
    }

    class Factory(private val api: ApiClient, private val session: Session) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ActivitiesViewModel(api, session) as T
    }
}
