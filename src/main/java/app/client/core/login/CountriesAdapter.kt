/*
 * Shows a mixed list of countries and letter headers. It builds plain padded TextViews and tells
 * the two kinds apart by the item's class. Only country rows react to taps.
 */
package app.client.core.login

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.client.core.model.Country

/** The country list: Country rows, which give their code to [onCountryClick], and String letter headers. */
class CountriesAdapter(private val onCountryClick: (String) -> Unit) :
    ListAdapter<Any, CountriesAdapter.Row>(object : DiffUtil.ItemCallback<Any>() {
        /**
         * Both checks use equality. Country is a data class, so it compares by code and name, and
         * headers compare by their text. Any change to a row therefore counts as a different item.
         */
        override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
    }) {

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    // Type 1 covers every item that is not a Country, meaning the String headers, which are made
    // bold.
    override fun getItemViewType(position: Int) = if (getItem(position) is Country) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val text = TextView(parent.context)
        // Turns 12 dp into pixels: at density 2.0 that is 24 px on each side.
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        if (viewType == 1) text.setTypeface(text.typeface, Typeface.BOLD)
        return Row(text)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = getItem(position)
        if (item is Country) {
            holder.text.text = item.name
            holder.text.setOnClickListener { onCountryClick(item.code) }
        } else {
            holder.text.text = item as String
            // A recycled view may still carry a country's listener, so it is cleared to keep
            // headers from reacting to taps.
            holder.text.setOnClickListener(null)
        }
    }
}
