package com.seldeza.seldeza.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.base.notifications.NotificationsViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seldeza.seldeza.R
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService.Companion.getMessageReceivedAction
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService.Companion.getNotificationBodyKey
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService.Companion.getNotificationClickedAction
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService.Companion.getNotificationIdKey
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService.Companion.getNotificationKidIdKey
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService.Companion.getNotificationTitleKey
import com.seldeza.seldeza.messaging.SeldeZaFirebaseMessagingService.Companion.fcmToken

/**
 * MainActivity's side of push messages: while the activity lives, each message that
 * SeldeZaFirebaseMessagingService forwards is posted as a notification on the syllabus channel;
 * tapping it brings the activity back with the message's ids, and [open] shows its entry.
 */
class PushNotificationReceiver private constructor(private val activity: AppCompatActivity) : BroadcastReceiver() {
    init {
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        broadcasts.registerReceiver(this, IntentFilter(getMessageReceivedAction()))
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) broadcasts.unregisterReceiver(this)
        })
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(getNotificationIdKey(), 0L)
        val tap = Intent(activity, activity.javaClass)
            .setAction(getNotificationClickedAction())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtras(intent)
        val notification = NotificationCompat.Builder(activity, activity.getString(R.string.notification_channel_id_syllabus))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(intent.getStringExtra(getNotificationTitleKey()))
            .setContentText(intent.getStringExtra(getNotificationBodyKey()))
            .setContentIntent(PendingIntent.getActivity(activity, id.toInt(), tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(activity).notify(id.toInt(), notification)
        // From Android 13 on, notifications show only once the parent has allowed them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    companion object {
        /** Posts forwarded messages while the activity lives, and opens the entry of the notification that started it. */
        fun attach(activity: AppCompatActivity) {
            PushNotificationReceiver(activity)
            // The activity opens only for a signed-in parent: a token that came before sign-in is registered now.
            fcmToken?.let {
                LocalBroadcastManager.getInstance(activity)
                    .sendBroadcast(Intent(PushTokenRegistration.TOKEN_RECEIVED).putExtra(PushTokenRegistration.TOKEN, it))
            }
            open(activity, activity.intent)
        }

        /**
         * For the intent of a tapped notification: selects the Notifications tab and, once the
         * screen is resumed (it takes clicks only then) and its refresh has loaded the lists,
         * sends NOTIFICATION_CLICKED with the message's ids.
         */
        fun open(activity: AppCompatActivity, intent: Intent?) {
            if (intent?.action != getNotificationClickedAction()) return
            val clicked = Intent(getNotificationClickedAction())
                .putExtra(getNotificationIdKey(), intent.getLongExtra(getNotificationIdKey(), 0L))
                .putExtra(getNotificationKidIdKey(), intent.getLongExtra(getNotificationKidIdKey(), 0L))
            val fragments = activity.supportFragmentManager
            fragments.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
                    if (fragment !is NotificationsFragment) return
                    fragments.unregisterFragmentLifecycleCallbacks(this)
                    val loading = ViewModelProvider(activity)[NotificationsViewModel::class.java].loading
                    loading.observe(fragment, object : Observer<Boolean> {
                        override fun onChanged(isLoading: Boolean?) {
                            if (isLoading == true) return
                            loading.removeObserver(this)
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(clicked)
                        }
                    })
                }
            }, true)
            activity.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.notificationsFragment
        }
    }
}
