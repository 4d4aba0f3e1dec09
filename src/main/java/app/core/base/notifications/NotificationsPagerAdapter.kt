package app.core.base.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.seldeza.seldeza.R

/**
 * The notifications pager: one page per list adapter, each a pull-to-refresh list that gives way
 * to an empty message when its visibility is false. kidPages says which pages are about the child
 * (for that message). Pulling a page calls onRefresh; loading shows on every page.
 */
class NotificationsPagerAdapter(
    private val listAdapters: List<NotificationsListAdapter>,
    private val visibility: List<MutableLiveData<Boolean>>,
    private val kidPages: List<Boolean>,
    private val loading: LiveData<Boolean>,
    lifecycleOwner: LifecycleOwner,
    private val onRefresh: () -> Unit
) : RecyclerView.Adapter<NotificationsPagerAdapter.Page>() {
    /** Each page's list while it is shown, by page position; null when the page is not built. */
    val recyclerViews = arrayOfNulls<RecyclerView>(listAdapters.size)
    /** Positions to scroll to once the page's list is built, by page position. */
    val pendingPositions = HashMap<Int, Int>()
    private val pages = arrayOfNulls<Page>(listAdapters.size)

    class Page(view: View) : RecyclerView.ViewHolder(view) {
        val refresh = view as SwipeRefreshLayout
        val list: RecyclerView = view.findViewById(R.id.notificationsList)
        val empty: TextView = view.findViewById(R.id.notificationsEmpty)

        fun show(visible: Boolean?) {
            list.visibility = if (visible == false) View.GONE else View.VISIBLE
            empty.visibility = if (visible == false) View.VISIBLE else View.GONE
        }
    }

    init {
        loading.observe(lifecycleOwner) { isLoading -> pages.forEach { it?.refresh?.isRefreshing = isLoading == true } }
        visibility.forEachIndexed { position, visible -> visible.observe(lifecycleOwner) { pages[position]?.show(it) } }
    }

    /** Shows a page's notifications, or its empty message when there are none. */
    fun submit(position: Int, notifications: List<Notification>) {
        listAdapters[position].submit(notifications)
        visibility[position].value = notifications.isNotEmpty()
    }

    override fun getItemCount() = listAdapters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Page(LayoutInflater.from(parent.context).inflate(R.layout.notifications_page, parent, false))

    override fun onBindViewHolder(page: Page, position: Int) {
        page.list.adapter = listAdapters[position]
        page.empty.setText(if (kidPages[position]) R.string.notifications_empty_my_child else R.string.notifications_empty_general)
        page.refresh.setOnRefreshListener { onRefresh() }
    }

    override fun onViewAttachedToWindow(page: Page) {
        val position = page.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        pages[position] = page
        recyclerViews[position] = page.list
        page.show(visibility[position].value)
        page.refresh.isRefreshing = loading.value == true
        pendingPositions.remove(position)?.let { page.list.scrollToPosition(it) }
    }

    override fun onViewDetachedFromWindow(page: Page) {
        val position = pages.indexOf(page)
        if (position < 0) return
        pages[position] = null
        recyclerViews[position] = null
    }
}
