package app.shared.core.activities

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.room.RoomDatabase
import app.shared.core.data.dao.ActivityDaos
import app.shared.core.data.entities.Activity
import app.shared.core.data.entities.ActivityItem
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import com.seldeza.seldeza.activities.ActivityDetailFragment
import d.a.a.j0.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDateTime

/**
 * The activity detail's pager of days for the selected child: its last page is the day of
 * [dateTime], and [pageChanges] holds the page to show.
 */
class ActivityViewModel(val api: ApiClient, private val session: Session, val activityDaos: ActivityDaos) : ViewModel() {
    val kidId: Long get() = session.selectedKidId.value ?: 0L
    val dateTime = MutableLiveData(LocalDateTime.now())
    val pageChanges = MutableLiveData<Int>()

    var currentPage: Int
        get() = pageChanges.value ?: ActivitiesPagerAdapter.DAYS - 1
        set(value) {
            if (pageChanges.value != value) pageChanges.value = value
        }

    /** Opens the pager on the tapped day, counting the pages back from today. */
    fun open(args: ActivityDetailFragmentArgs) {
        val today = LocalDateTime.now()
        dateTime.value = today
        val daysBack = today.toLocalDate().toEpochDay() - args.date
        currentPage = (ActivitiesPagerAdapter.DAYS - 1 - daysBack).toInt().coerceIn(0, ActivitiesPagerAdapter.DAYS - 1)
    }

    class Factory(private val api: ApiClient, private val session: Session, private val database: RoomDatabase) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ActivityViewModel(api, session, ActivityDaos(database)) as T
    }
}

/** Moves the pager to the view model's page: at once the first time, scrolling after that. */
class PageObserver(private val fragment: ActivityDetailFragment) : Observer<Int> {
    override fun onChanged(page: Int?) {
        page ?: return
        fragment.pager.setCurrentItem(page, fragment.initialized)
        fragment.initialized = true
    }
}

/**
 * Loads a day's activity and breakdown from the server into the database, with the time of the
 * load, then clears [loading]. A failed load leaves what the database held.
 */
fun loadActivitiesBlock(viewModel: ActivityViewModel, kidId: Long, day: Int, loading: MutableLiveData<Boolean>): suspend CoroutineScope.() -> Unit = {
    try {
        val reply = viewModel.api.get("/kids/$kidId/activities/$day")
        val summary = reply.getJSONObject("activity")
        val activity = Activity(kidId, day, summary.getInt("totalAttempts"), summary.getInt("numCorrect"), summary.getInt("stars"))
        val breakdown = reply.getJSONArray("breakdown")
        val items = (0 until breakdown.length()).map { i ->
            breakdown.getJSONObject(i).let { ActivityItem(it.getString("name"), it.getInt("attempts"), it.getInt("correct")) }
        }
        val daos = viewModel.activityDaos
        withContext(Dispatchers.IO) {
            daos.db.runInTransaction {
                daos.activityDao.insert(activity)
                daos.breakdownDao.replace(kidId, day, items)
                daos.timestampDao.setTimestamp(kidId, day, System.currentTimeMillis())
            }
        }
    } catch (e: ApiException) {
        // The page keeps showing what the database held.
    } finally {
        loading.value = false
    }
}
