package d.a.a.c

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.seldeza.seldeza.R
import com.seldeza.seldeza.activities.AggregateCellView
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The aggregate periods; each labels its bars with a date pattern and its current bar with a label. */
enum class AggregateType(val datePattern: String, val currentLabel: Int) {
    DAILY("EEE", R.string.activities_aggregate_current_daily),
    WEEKLY("d/M", R.string.activities_aggregate_current_weekly),
    MONTHLY("MMM", R.string.activities_aggregate_current_monthly)
}

/** The questions attempted and answered correctly in the period that starts on [start]. */
data class Aggregate(val start: LocalDate, val totalAttempts: Int, val numCorrect: Int) {
    val percent: Int get() = if (totalAttempts == 0) 0 else numCorrect * 100 / totalAttempts
}

/**
 * One page of bars per aggregate type, oldest period first and the current one last: the bar's
 * height is the percentage answered correctly, its number the questions attempted.
 */
class AggregatePageAdapter(
    private val types: List<AggregateType>,
    private val fragment: Fragment,
    private val viewModel: ActivitiesViewModel
) : RecyclerView.Adapter<AggregatePageAdapter.PageHolder>() {

    class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cells: LinearLayout = view.findViewById(R.id.aggregate_cells)
    }

    override fun getItemCount() = types.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_aggregate_page, parent, false))

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val type = types[position]
        val aggregates = viewModel.aggregates.value?.get(type).orEmpty()
        val format = DateTimeFormatter.ofPattern(type.datePattern)
        holder.cells.removeAllViews()
        aggregates.forEachIndexed { i, aggregate ->
            val cell = AggregateCellView(holder.cells.context).apply {
                percent = aggregate.percent
                number = aggregate.totalAttempts
                dateText = aggregate.start.format(format)
                currentText = if (i == aggregates.lastIndex) fragment.getString(type.currentLabel) else null
            }
            holder.cells.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
