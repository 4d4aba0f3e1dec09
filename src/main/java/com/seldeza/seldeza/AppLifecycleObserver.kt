/*
 * Turns process start and stop events into app-local broadcasts whose actions other components can
 * listen for. The annotated methods fire only after the observer is added to a lifecycle.
 */
package com.seldeza.seldeza

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class AppLifecycleObserver(val context: Context) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        broadcast("ENTERING_BACKGROUND")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        broadcast("ENTERING_FOREGROUND")
    }

    fun broadcast(type: String) {
        // The broadcast manager is a singleton, fetched here through the application context.
        LocalBroadcastManager.getInstance(context.applicationContext)
            .sendBroadcast(Intent(type))
    }
}
