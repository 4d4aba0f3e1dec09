// Stand-in for the device's WebView provider in tests: Robolectric has no ServiceWorkerController,
// so getInstance() gives one that accepts the client and settings HomeFragment sets.
package com.seldeza.seldeza.home

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Setters discard their values and getters return fixed answers: after
            // setCacheMode(2), getCacheMode() still returns 0.
            private val settings = object : ServiceWorkerWebSettings() {
                override fun setCacheMode(mode: Int) {}
                override fun getCacheMode() = 0
                override fun setAllowContentAccess(allow: Boolean) {}
                override fun getAllowContentAccess() = true
                override fun setAllowFileAccess(allow: Boolean) {}
                override fun getAllowFileAccess() = false
                override fun setBlockNetworkLoads(flag: Boolean) {}
                override fun getBlockNetworkLoads() = false
            }
            override fun getServiceWorkerWebSettings() = settings
            // The client is not kept, so no service worker request ever reaches it.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
