package com.seldeza.seldeza.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import d.a.a.j0.Session
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Registers each new push token (TOKEN_RECEIVED from SeldeZaFirebaseMessagingService) with the
 * server for the signed-in parent, so that the server can push to this device. It listens for the
 * life of the app; a token that comes before sign-in waits in SeldeZaFirebaseMessagingService.fcmToken
 * until MainActivity hands it on (PushNotificationReceiver.attach).
 */
class PushTokenRegistration(
    context: Context,
    private val api: ApiClient,
    private val session: Session
) : BroadcastReceiver() {
    init {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, IntentFilter(TOKEN_RECEIVED))
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra(TOKEN) ?: return
        if (!session.isSignedIn) return
        // Outlives any screen: the registration should finish even if the activity goes away.
        GlobalScope.launch {
            try {
                api.post("/push-tokens", JSONObject().put("token", token))
            } catch (e: ApiException) {
                println("Cannot register the push token: ${e.message}")
            }
        }
    }

    companion object {
        /** The action and extra SeldeZaFirebaseMessagingService.onNewToken broadcasts. */
        const val TOKEN_RECEIVED = "TOKEN_RECEIVED"
        const val TOKEN = "TOKEN"
    }
}
