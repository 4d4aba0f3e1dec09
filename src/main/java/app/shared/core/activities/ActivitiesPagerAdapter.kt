/*
 * Pages over the last DAYS days, oldest first, ending at the date the data source emits. Each
 * page's holder observes four LiveData for its day on the adapter's lifecycle owner: loading,
 * activity, timestamp and breakdown. It drops them when it is bound again or recycled. Every new
 * date from dates() rebinds all pages.
 */
package app.shared.core.activities

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.shared.core.data.entities.Activity
import app.shared.core.data.entities.ActivityItem
import com.seldeza.seldeza.R
import com.seldeza.seldeza.util.QuestionsGaugeView
import com.seldeza.seldeza.util.StarsView
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One page per day, the last [DAYS] days up to the data source's date. A bound page starts the
 * day's load and shows the day from the database: questions on the gauge, stars, the breakdown.
 */
class ActivitiesPagerAdapter(
    private val kidId: Long,
    private val lifecycleOwner: LifecycleOwner,
    private val dataSource: DataSource
) : RecyclerView.Adapter<ActivitiesPagerAdapter.DayHolder>() {

    /**
     * day is the epoch day, the count of days since the Unix epoch, as DayHolder.bind computes it.
     */
    interface DataSource {
        fun dates(): LiveData<LocalDate>
        fun loading(kidId: Long, day: Int): LiveData<Boolean>
        fun breakdown(kidId: Long, day: Int): LiveData<List<ActivityItem>>
        fun timestamp(kidId: Long, day: Int): LiveData<Long?>
        fun activity(kidId: Long, day: Int): LiveData<Activity?>
    }

    /**
     * This stays null until dates() first emits. Until then, onBindViewHolder binds nothing.
     */
    private var lastDate: LocalDate? = null

    init {
        // Every page's date is counted from lastDate, so a new date shifts all pages at once,
        // which is why the whole set is notified.
        dataSource.dates().observe(lifecycleOwner, @SuppressLint("NotifyDataSetChanged") {
            lastDate = it
            notifyDataSetChanged()
        })
    }

    /**
     * The count is fixed at DAYS even before any date arrives.
     */
    override fun getItemCount() = DAYS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DayHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_activity_day, parent, false))

    override fun onBindViewHolder(holder: DayHolder, position: Int) {
        // The last position is lastDate itself. With DAYS at 30, position 28 is one day earlier
        // and position 0 is 29 days back.
        val date = lastDate?.minusDays((DAYS - 1 - position).toLong()) ?: return
        holder.bind(date)
    }

    /**
     * Detaching on recycle keeps a page that is off screen from still updating its views.
     */
    override fun onViewRecycled(holder: DayHolder) = holder.unbind()

    inner class DayHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.day_title)
        val gauge: QuestionsGaugeView = view.findViewById(R.id.questions_gauge)
        val stars: StarsView = view.findViewById(R.id.stars)
        private val loading: View = view.findViewById(R.id.loading)
        private val updated: TextView = view.findViewById(R.id.updated)
        private val breakdown: LinearLayout = view.findViewById(R.id.breakdown)
        private val sources = ArrayList<LiveData<*>>()

        fun bind(date: LocalDate) {
            // Dropping the previous day's observers first keeps a reused holder from writing an
            // older day into its views.
            unbind()
            val day = date.toEpochDay().toInt()
            val context = itemView.context
            // The pattern gives the full weekday, the day number and the full month name in the
            // default locale.
            title.text = date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM"))
            observe(dataSource.loading(kidId, day)) { loading.visibility = if (it) View.VISIBLE else View.GONE }
            observe(dataSource.activity(kidId, day)) {
                // With no activity row, the gauge and the stars both show 0.
                gauge.numQuestions = it?.totalAttempts ?: 0
                stars.numStars = it?.stars ?: 0
            }
            observe(dataSource.timestamp(kidId, day)) { time ->
                updated.text = time?.let {
                    // Epoch millis are converted to the device's time zone and shown as 24-hour
                    // hours and minutes. A null time sets the text to null.
                    val at = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                    context.getString(R.string.activities_updated, at.format(DateTimeFormatter.ofPattern("HH:mm")))
                }
            }
            observe(dataSource.breakdown(kidId, day)) { items ->
                breakdown.removeAllViews()
                items.forEach {
                    breakdown.addView(TextView(context).apply {
                        text = context.getString(R.string.activity_detail_breakdown_item, it.name, it.correct, it.attempts)
                    })
                }
            }
        }

        private fun <T> observe(data: LiveData<T>, onChanged: (T) -> Unit) {
            data.observe(lifecycleOwner, Observer { onChanged(it) })
            // Each source is recorded so that unbind can detach it later.
            sources += data
        }

        fun unbind() {
            // removeObservers removes every observer this lifecycle owner has on that LiveData,
            // not only the one added here.
            sources.forEach { it.removeObservers(lifecycleOwner) }
            sources.clear()
        }
    }

    companion object {
        /** How many days back the pager reaches, today included. */
        const val DAYS = 30
    }
}
