/*
 * Draws one tab's notifications from the list that submit replaces. Each row shows the title, a
 * label for the content's kind that includes the date, and the body only when there is one.
 */
package app.core.base.notifications

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.seldeza.seldeza.R

/** Lists one tab's notifications: title, kind and date, and the text when there is one. */
class NotificationsListAdapter(
    private val activity: FragmentActivity,
    @Suppress("UNUSED_PARAMETER") fragment: Fragment
) : RecyclerView.Adapter<NotificationsListAdapter.Holder>() {
    private var notifications: List<Notification> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.notificationTitle)
        val kind: TextView = view.findViewById(R.id.notificationKind)
        val body: TextView = view.findViewById(R.id.notificationBody)
    }

    @Suppress("NotifyDataSetChanged")
    fun submit(list: List<Notification>) {
        notifications = list
        // The list is swapped whole with no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount() = notifications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(activity.layoutInflater.inflate(R.layout.notification_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val notification = notifications[position]
        // This when is an expression over the sealed NotificationContent, so it must cover every
        // subclass. A new kind of content has to be added here too.
        val kind = when (notification.content) {
            is Alert -> R.string.notification_kind_alert
            is Task -> R.string.notification_kind_task
            is Event -> R.string.notification_kind_event
        }
        holder.title.text = notification.content.title
        // The kind's string takes the date as its format argument.
        holder.kind.text = activity.getString(kind, notification.date)
        holder.body.text = notification.content.body
        // parse turns a missing or empty body into null, so such entries lose the body row
        // entirely.
        holder.body.visibility = if (notification.content.body == null) View.GONE else View.VISIBLE
    }
}
