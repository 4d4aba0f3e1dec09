package com.seldeza.seldeza.insights

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.seldeza.seldeza.R
import com.seldeza.seldeza.data.model.Topic
import com.seldeza.seldeza.data.model.TopicLevel
import d.a.a.j0.a0.SkillProficiency

/**
 * Shows the higher-order-thinking topics of the activity's SkillDetailsViewModel with their
 * proficiency bars while the owner lives (a tap opens one when topics can be clicked); the list's
 * pull-to-refresh spinner follows the loads.
 */
class TopicListAdapter(private val owner: LifecycleOwner, private val canClick: Boolean, private val onClick: (Topic) -> Unit) : RowsAdapter() {
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val viewModel = ViewModelProvider(recyclerView.context as ViewModelStoreOwner)[SkillDetailsViewModel::class.java]
        viewModel.topics.observe(owner) { topics ->
            rows = topics.filter { it.topic.hots }.map { Row(it.topic.name, TopicLevel.of(it).percentages, null, false, if (canClick) { -> onClick(it) } else null) }
        }
        viewModel.standardRefreshingLiveData.observe(owner) { (recyclerView.parent as? SwipeRefreshLayout)?.isRefreshing = it }
    }
}

/** A row of the insights lists: a name with proficiency bars or high-score grades, maybe highlighted, opened by a tap. */
class Row(val name: String, val percentages: List<Float>?, val grades: List<SkillProficiency.Level>?, val highlighted: Boolean, val open: (() -> Unit)?)

/** Shows rows in item_topic views (or another layout with a name and bars). */
open class RowsAdapter(private val layout: Int = R.layout.item_topic) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var rows: List<Row> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.name).text = row.name
        view.findViewById<ProgressBarView>(R.id.bars).visibility = if (row.percentages != null) View.VISIBLE else View.GONE
        view.findViewById<ProgressBarView>(R.id.bars).setPercentages(row.percentages)
        view.findViewById<SkillHighScoresView?>(R.id.grades)?.visibility = if (row.grades != null) View.VISIBLE else View.GONE
        view.findViewById<SkillHighScoresView?>(R.id.grades)?.setLevels(row.grades?.let { ArrayList(it) })
        view.setBackgroundResource(if (row.highlighted) R.color.colorInsightsHighlight else 0)
        view.setOnClickListener(row.open?.let { open -> View.OnClickListener { open() } })
        view.isClickable = row.open != null
    }
}

/** Sets the four bars from proficiency percentages (all empty for none). */
fun ProgressBarView.setPercentages(percentages: List<Float>?) {
    percentage1 = percentages?.get(0) ?: 0f
    percentage2 = percentages?.get(1) ?: 0f
    percentage3 = percentages?.get(2) ?: 0f
    percentage4 = percentages?.get(3) ?: 0f
}
