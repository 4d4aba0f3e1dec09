/*
 * Tests the notifications tab and the Firebase messaging service against the stub server. launch
 * signs in and builds MainActivity; openTab switches the bottom navigation, and titles reads the
 * rows of one pager page through ViewPager2's inner RecyclerView. listen collects local broadcasts
 * into received, which tests use to check what the service and activity send. Messages are built
 * from raw RemoteMessage bundles so any key can be left out, which
 * onlyWellFormedMessagesAreForwarded relies on.
 */
package com.seldeza.seldeza.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.RemoteMessage
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import androidx.lifecycle.ViewModelProvider
import app.core.base.notifications.NotificationType
import app.core.base.notifications.NotificationsViewModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val stub = StubServerRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Collects intents from every receiver registered in this test, whatever their action, in
     * arrival order.
     */
    private val received = ArrayList<Intent>()

    /**
     * Registers with the app's LocalBroadcastManager, so only broadcasts sent through that manager
     * in this process arrive.
     */
    private fun listen(action: String) = LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { received += intent }
    }, IntentFilter(action))

    private fun launch(kidId: Long = 11) = stub.signIn(kidId = kidId).let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    private fun MainActivity.openTab() = apply { findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.notificationsFragment }

    /**
     * ViewPager2's first child is its inner RecyclerView; a page not yet bound has no view holder,
     * so this yields null.
     */
    private fun MainActivity.list(page: Int): RecyclerView? = (findViewById<ViewPager2?>(R.id.notificationsPager)?.getChildAt(0) as? RecyclerView)
        ?.findViewHolderForAdapterPosition(page)?.itemView?.findViewById(R.id.notificationsList)

    /**
     * Reads only the rows currently laid out, and gives an empty list while the page is unbound,
     * which is what the waitFor loops poll on.
     */
    private fun MainActivity.titles(page: Int): List<String> = list(page)?.let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.notificationTitle).text.toString() }
    } ?: emptyList()

    private fun service() = Robolectric.buildService(SeldeZaFirebaseMessagingService::class.java).create().get()

    /**
     * Each null argument leaves its key out; the notification flag key is added only when a title
     * is given.
     */
    private fun message(owner: String?, id: String?, kidId: String?, title: String?) = RemoteMessage(Bundle().apply {
        owner?.let { putString("Owner", it) }
        id?.let { putString("ID", it) }
        kidId?.let { putString("kid_id", it) }
        if (title != null) putString("gcm.n.e", "1")
        title?.let { putString("gcm.n.title", it) }
    })

    @Test
    fun bothTabsListFromTheServerAndResumeRefreshes() {
        val controller = launch()
        val activity = controller.get().openTab()
        waitFor { activity.titles(0).isNotEmpty() }
        assertEquals("Holiday practice packs", activity.titles(0)[0])
        activity.findViewById<TabLayout>(R.id.notificationTabs).getTabAt(1)!!.select()
        waitFor { activity.titles(1).isNotEmpty() }
        assertEquals("Mia reached level 4 in Fractions", activity.titles(1)[0])

        // A new task notification for child 11 on the server; pause and resume must reload it to
        // the top of the second tab.
        stub.server.array("notifications").put(JSONObject("""{"id": 20, "kidId": 11, "type": "task", "title": "Times tables", "date": "2026-12-20"}"""))
        controller.pause().resume()
        waitFor { activity.titles(1).firstOrNull() == "Times tables" }
    }

    @Test
    fun serverErrorShows() {
        val activity = launch(kidId = 13).get().openTab()
        // Child 13 is not linked in this test, so the server's error shows as a toast, yet the
        // first tab's list still loads.
        waitFor { ShadowToast.getTextOfLatestToast() == "This child is not linked to your account." }
        waitFor { activity.titles(0).isNotEmpty() }
    }

    @Test
    fun clickedNotificationSelectsItsTabAndScrollsToIt() {
        val activity = launch().get().openTab()
        // Both lists loaded: the clicked notification is in the second.
        waitFor { activity.titles(0).isNotEmpty() && ViewModelProvider(activity)[NotificationsViewModel::class.java].getNotifications(NotificationType.MY_CHILD).value != null }
        // Sends the same broadcast a tapped notification produces, for notification 4 of child 11.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("NOTIFICATION_CLICKED").putExtra("NOTIFICATION_ID", 4L).putExtra("NOTIFICATION_KID_ID", 11L))
        // Three seconds of virtual time for the tab switch and scroll to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.notificationsPager).currentItem)
        waitFor { "Fractions: 10 questions" in activity.titles(1) }
    }

    @Test
    fun forwardedMessageIsPostedAndItsTapOpensItsEntry() {
        val controller = launch()
        listen("NOTIFICATION_CLICKED")
        // A message with owner, numeric id, numeric child id and title is posted as a system
        // notification.
        service().onMessageReceived(message("SeldeZa", "4", "11", "Homework due"))
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Homework due", shadowOf(notification).contentTitle)

        // Delivering the notification's saved content intent to the running activity must select
        // the notifications tab and rebroadcast the ids.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        waitFor { received.isNotEmpty() }
        assertEquals(R.id.notificationsFragment, controller.get().findViewById<BottomNavigationView>(R.id.tabs).selectedItemId)
        assertEquals(4L, received[0].getLongExtra("NOTIFICATION_ID", 0))
        assertEquals(11L, received[0].getLongExtra("NOTIFICATION_KID_ID", 0))
    }

    @Test
    fun newTokenReachesTheServer() {
        launch()
        service().onNewToken("device-token-1")
        waitFor { stub.server.find("pushTokens", "token", "device-token-1")?.optLong("adultId") == 1L }
    }

    @Test
    fun onlyWellFormedMessagesAreForwarded() {
        listen("FCM_MESSAGE_RECEIVED")
        val service = service()
        // Only the last message has owner "SeldeZa", a numeric id, a numeric child id and a title;
        // a child id of "0" still counts as numeric.
        listOf(
            message("Other", "4", "11", "Wrong owner"),
            message("SeldeZa", null, "11", "No id"),
            message("SeldeZa", "4", "Mia", "Kid id not a number"),
            message("SeldeZa", "4", "11", null),
            message("SeldeZa", "5", "0", "Well formed")
        ).forEach { service.onMessageReceived(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Well formed"), received.map { it.getStringExtra("NOTIFICATION_TITLE") })
        assertEquals(5L, received[0].getLongExtra("NOTIFICATION_ID", 0))
    }
}
