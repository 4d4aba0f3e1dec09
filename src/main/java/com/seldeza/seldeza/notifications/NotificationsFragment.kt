/*
 * Shows notifications on two tabbed ViewPager2 pages, general and my child, fed by a
 * NotificationsViewModel shared with the host activity. Each page's list is observed from the view
 * model, and a refresh runs on resume unless one is already in progress, or when the pager adapter
 * calls back. While the fragment is resumed, it listens for local "notification clicked"
 * broadcasts and keeps the clicked ids in pendingNotification. scrollToNotification then looks
 * through each page for a notification of that kid, preferring one whose own id also matches. It
 * switches to that page and scrolls to the item. If the page's RecyclerView is not created yet, it
 * hands the position to the pager adapter instead, and then clears the pending ids. onAttach must
 * run before onCreate, because onCreate reads the view model.
 */
package com.seldeza.seldeza.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.seldeza.seldeza.R
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService
import app.core.base.ActivityListener
import app.core.base.databinding.FragmentNotificationsBinding
import app.core.base.messages.NotificationIds
import app.core.base.notifications.Alert
import app.core.base.notifications.Event
import app.core.base.notifications.NotificationErrorObserver
import app.core.base.notifications.NotificationType
import app.core.base.notifications.NotificationsListAdapter
import app.core.base.notifications.NotificationsPagerAdapter
import app.core.base.notifications.NotificationsViewModel
import app.core.base.notifications.Task

class NotificationsFragment(
    private val viewModelFactory: NotificationsViewModel.Factory
) : Fragment() {
    private lateinit var viewModel: NotificationsViewModel
    private lateinit var notificationsPagerAdapter: NotificationsPagerAdapter
    private lateinit var generalNotificationsListAdapter: NotificationsListAdapter
    private lateinit var myChildNotificationsListAdapter: NotificationsListAdapter
    /**
     * Index order is the tab order: GENERAL is page 0 and MY_CHILD is page 1. This must match the
     * adapter lists built in onCreate and the observer indexes in onCreateView.
     */
    private val notificationTypes =
        listOf(NotificationType.GENERAL, NotificationType.MY_CHILD)
    private lateinit var notificationsPager: ViewPager2
    private lateinit var notificationTabs: TabLayout
    private var activityListener: ActivityListener? = null
    /**
     * Ids of the last clicked notification that have not been scrolled to yet. This is null once
     * they are handled, or when the click carried no extras.
     */
    private var pendingNotification: NotificationIds? = null
    /**
     * Per-page visibility flags given to the pager adapter. Both start true, and nothing in this
     * fragment changes them.
     */
    private val generalVisible: MutableLiveData<Boolean> = MutableLiveData(true)
    private val myChildVisible: MutableLiveData<Boolean> = MutableLiveData(true)
    private val clickReceiver = NotificationClickReceiver()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoped to the activity, so every fragment of that activity using the same factory gets
        // one shared instance with its loading, errors and lists.
        viewModel = requireActivity().run {
            ViewModelProvider(
                this,
                viewModelFactory
            )[NotificationsViewModel::class.java]
        }
        // Stays null when the host does not implement ActivityListener, and the toolbar back
        // button then does nothing.
        activityListener = context as? ActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        generalNotificationsListAdapter =
            NotificationsListAdapter(requireActivity(), this)
        myChildNotificationsListAdapter =
            NotificationsListAdapter(requireActivity(), this)
        // The lists are index-aligned per page: adapter, visibility flag and boolean. They are
        // followed by the view model's loading state and a callback that starts a refresh.
        notificationsPagerAdapter =
            NotificationsPagerAdapter(
                listOf(
                    generalNotificationsListAdapter,
                    myChildNotificationsListAdapter
                ),
                listOf(
                    generalVisible,
                    myChildVisible
                ),
                listOf(
                    false,
                    true
                ),
                viewModel
                    .loading,
                this
            ) {
                viewModel.refresh()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding: FragmentNotificationsBinding =
            FragmentNotificationsBinding
                .inflate(
                    inflater,
                    container,
                    false
                )
                .apply {
                    // Lets the data-bound layout, including the toolbar bound to the view model,
                    // observe LiveData for the view's lifetime.
                    lifecycleOwner = viewLifecycleOwner
                    toolBarContent.viewModel = viewModel
                    toolBarContent.toolbarBack.setOnClickListener {
                        activityListener
                            ?.navigateBack()
                    }
                    // The binding's pager and tabs are kept in fields so that scrollToNotification
                    // can reach them later. The this@ qualifier is needed because the binding has
                    // properties with the same names.
                    this@NotificationsFragment.notificationsPager = notificationsPager
                    notificationsPager.adapter = notificationsPagerAdapter
                    this@NotificationsFragment.notificationTabs = notificationTabs
                    // Tab titles come from notificationTypes by position, so each of the two pages
                    // gets a title from its type.
                    TabLayoutMediator(
                        notificationTabs,
                        this@NotificationsFragment.notificationsPager
                    ) { tab, position ->
                        tab
                            .text = when (notificationTypes[position]) {
                            NotificationType.GENERAL ->
                                getString(R.string.notifications_tab_title_general)
                            NotificationType.MY_CHILD ->
                                getString(R.string.notifications_tab_title_my_child)
                        }
                    }
                        .attach()
                }

        // The page indexes 0 and 1 passed to the observers must match the pages for GENERAL and
        // MY_CHILD.
        viewModel
            .getNotifications(NotificationType.GENERAL)
            .observe(
                viewLifecycleOwner,
                NotificationsObserver(0, this)
            )
        viewModel
            .getNotifications(NotificationType.MY_CHILD)
            .observe(
                viewLifecycleOwner,
                NotificationsObserver(1, this)
            )
        viewModel
            .errors
            .observe(
                viewLifecycleOwner,
                NotificationErrorObserver(this)
            )

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // Skips starting a second refresh while one is still running.
        if (!viewModel.refreshing) viewModel.refresh()

        // Registering here and unregistering in onPause means clicks broadcast while the fragment
        // is paused are never received.
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(
                clickReceiver,
                IntentFilter(SeldeZaFirebaseMessagingService.getNotificationClickedAction())
            )
    }

    override fun onPause() {
        super.onPause()

        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(clickReceiver)

    }

    private inner class NotificationClickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.let { context ->
                intent?.let { intent ->
                    if (intent.action == SeldeZaFirebaseMessagingService.getNotificationClickedAction()) {
                        // Bundle.getLong returns 0 for a missing key, so a click without ids
                        // searches for kid 0 and id 0.
                        pendingNotification = intent
                            .extras
                            ?.let { extras ->
                                NotificationIds(
                                    id = extras
                                        .getLong(SeldeZaFirebaseMessagingService.getNotificationIdKey()),
                                    kidId = extras
                                        .getLong(SeldeZaFirebaseMessagingService.getNotificationKidIdKey())
                                )
                            }
                        // Both pages are tried in order. The first page that scrolls clears the
                        // pending ids, which makes the second call return at once.
                        scrollToNotification(NotificationType.GENERAL)
                        scrollToNotification(NotificationType.MY_CHILD)
                    }
                }
            }
        }
    }

    // Shows the pending clicked notification in the given page's list, then clears it.
    private fun scrollToNotification(type: NotificationType) {
        // Does nothing if there is no pending click or this page's list has not loaded. In either
        // case the pending ids stay set for a later call.
        pendingNotification?.let { pendingNotification ->
            viewModel
                .getNotifications(type)
                .value
                ?.let { notifications ->
                    val kidNotifications = notifications
                        .filter { notification ->
                            notification.kidId == pendingNotification.kidId
                        }
                    // When this page has no notification for the kid, nothing changes and the ids
                    // stay pending for the other page.
                    kidNotifications
                        .firstOrNull()
                        ?.let { kidNotification ->
                            if (notificationsPager.currentItem != type.position) {
                                notificationsPager.setCurrentItem(type.position)
                            }
                            // Prefers the kid's notification with the same id and otherwise falls
                            // back to the kid's first notification. For example, with kid items of
                            // ids 7 and 9, pending id 9 picks the second item, and pending id 3
                            // picks the first.
                            kidNotifications
                                .firstOrNull { n ->
                                    when (val content = n.content) {
                                        is Alert -> {
                                            content
                                                .alert
                                                .ids
                                                .id == pendingNotification.id
                                        }
                                        is Task -> {
                                            // A Task or Event without ids compares null with the
                                            // id and never matches. Other content types give null,
                                            // which the elvis operator turns into false.
                                            content
                                                .ids
                                                ?.id == pendingNotification.id
                                        }
                                        is Event -> {
                                            content
                                                .ids
                                                ?.id == pendingNotification.id
                                        }
                                        else -> null
                                    }
                                        ?: false
                                }
                                ?: kidNotification
                        }
                        ?.let { notificationToHighlight ->
                            notifications
                                .indexOf(notificationToHighlight)
                                .apply position@{
                                    // The position is the index in the full page list, not in the
                                    // kid-only list, and indexOf returns the first equal element.
                                    // If the page's RecyclerView exists it scrolls now; otherwise
                                    // the position is stored in the adapter's pendingPositions for
                                    // that page.
                                    notificationsPagerAdapter
                                        .recyclerViews[type.position]
                                        ?.apply {
                                            smoothScrollToPosition(
                                                this@position
                                            )
                                        }
                                        // The page's list is not created yet; keep the position for it
                                        ?: notificationsPagerAdapter
                                            .pendingPositions
                                            .let { pendingPositions ->
                                                pendingPositions[type.position] =
                                                    this@position
                                            }
                                }
                        }
                        ?.also {
                            // Runs once the found position has been either scrolled to or stored,
                            // so the same click is not applied again.
                            clearPendingNotification(null)
                        }
                }
        }
    }

    /**
     * The field is cleared before the scroll calls, so both calls see no pending ids and return
     * without doing anything.
     */
    private fun clearPendingNotification(ids: NotificationIds?) {
        pendingNotification = null
        scrollToNotification(NotificationType.GENERAL)
        scrollToNotification(NotificationType.MY_CHILD)
    }
}
