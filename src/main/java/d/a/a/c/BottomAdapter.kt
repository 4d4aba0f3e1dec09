/*
 * A ListAdapter that shows daily summaries. Rows are diffed by their epoch day. Each row's title
 * is compared with referenceDate, and changing that date redraws every row. Taps pass the bound
 * summary to the listener.
 */
package d.a.a.c

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.seldeza.seldeza.R
import d.a.a.j0.z.DailySummary
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The list of daily summaries, newest first; the reference date's row is titled [todayTitle]. */
class BottomAdapter(
    referenceDate: LocalDate,
    private val todayTitle: String,
    private val listener: SummaryClickListener
) : ListAdapter<DailySummary, BottomAdapter.SummaryHolder>(Diff) {

    interface SummaryClickListener {
        fun onSummaryClick(summary: DailySummary)
    }

    /**
     * The diff compares only summaries, so submitList would not rebind titles when the day
     * changes. The setter redraws everything instead, and skips the redraw when the date is
     * unchanged.
     */
    var referenceDate: LocalDate = referenceDate
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    class SummaryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.summary_title)
        val detail: TextView = view.findViewById(R.id.summary_detail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SummaryHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_daily_summary, parent, false))

    override fun onBindViewHolder(holder: SummaryHolder, position: Int) {
        val summary = getItem(position)
        // summary.date holds an epoch day as an Int; it is widened to Long for LocalDate.
        val date = LocalDate.ofEpochDay(summary.date.toLong())
        // Only the row equal to referenceDate gets todayTitle. Other rows use DAY_FORMAT, which
        // formats with the default locale.
        holder.title.text = if (date == referenceDate) todayTitle else date.format(DAY_FORMAT)
        holder.detail.text = holder.itemView.context.getString(R.string.activities_summary_detail, summary.totalAttempts, summary.numCorrect)
        // The listener is set again on every bind and captures this summary, so a recycled row
        // reports the item it shows now.
        holder.itemView.setOnClickListener { listener.onSummaryClick(summary) }
    }

    private object Diff : DiffUtil.ItemCallback<DailySummary>() {
        /**
         * Rows are the same item when they share a day. Contents are compared with the data class
         * equals, which checks all three fields.
         */
        override fun areItemsTheSame(oldItem: DailySummary, newItem: DailySummary) = oldItem.date == newItem.date
        override fun areContentsTheSame(oldItem: DailySummary, newItem: DailySummary) = oldItem == newItem
    }

    private companion object {
        val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d MMM")
    }
}
