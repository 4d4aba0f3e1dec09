/*
 * Checks the Home tab's web view in a signed-in main activity. It covers loading the home URL and
 * the refresh spinner following the web client's page callbacks. It also covers reloading home
 * from the tab and the host button, the login button, and back stepping through web history before
 * the activity finishes. A second test passes link requests to the web client. A tel: link with no
 * app to take it shows a dialog and steps back once. A whatsapp: link with the package installed
 * opens an ACTION_VIEW intent. An ordinary page loads as usual.
 */
package com.seldeza.seldeza.home

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.user.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * Builds the main activity directly after saving the session, skipping the splash.
     */
    private fun launch(): MainActivity {
        stub.signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * A minimal main-frame GET request with a user gesture, enough for the web client to decide on
     * its URL.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun homePageLoadsReloadsShowsLoadingAndWalksBack() {
        val activity = launch()
        // Home again after another tab: the HomeFragment on the back stack, whose back callback stays the activity's.
        activity.findViewById<BottomNavigationView>(R.id.tabs).apply { selectedItemId = R.id.notificationsFragment; selectedItemId = R.id.homeFragment }
        idleMainLooper()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        // Coming back to the Home tab loads the home URL into the web view.
        assertEquals(HOME, web.lastLoadedUrl)

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.webRefresh)
        // The client's callbacks are called directly; the refresh spinner turns on when a page
        // starts and off when it finishes.
        web.webViewClient.onPageStarted(webView, HOME, null)
        assertTrue(refresh.isRefreshing)
        web.webViewClient.onPageFinished(webView, HOME)
        assertFalse(refresh.isRefreshing)

        webView.loadUrl(PAGE)
        activity.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.homeFragment
        idleMainLooper()
        // While on another page, selecting the Home tab again loads the home URL again.
        assertEquals(HOME, web.lastLoadedUrl)
        webView.loadUrl(PAGE)
        activity.findViewById<View>(R.id.hostButton).performClick()
        idleMainLooper()
        // The host button likewise brings the web view back to the home URL.
        assertEquals(HOME, web.lastLoadedUrl)

        activity.findViewById<View>(R.id.loginButton).performClick()
        // The login button starts the login activity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Two history entries, so the web view can go back one step.
        web.pushEntryToHistory(HOME)
        web.pushEntryToHistory(PAGE)
        // On another tab, back goes Home, where the web history still is.
        val tabs = activity.findViewById<BottomNavigationView>(R.id.tabs).apply { selectedItemId = R.id.notificationsFragment }
        idleMainLooper()
        activity.onBackPressedDispatcher.onBackPressed()
        idleMainLooper()
        // The first back, on another tab, returns to the Home tab.
        assertEquals(R.id.homeFragment, tabs.selectedItemId)
        val restored = shadowOf(activity.findViewById<WebView>(R.id.webView))
        activity.onBackPressedDispatcher.onBackPressed()
        // The old shadow counts no goBack and the current one counts one, so the step back went to
        // the web view now shown, not the one found earlier.
        assertEquals(0 to 1, web.goBackInvocations to restored.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // The next back leaves no page to return to, so the activity finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun phoneAndWhatsAppLinksOpenTheAppOrShowAnError() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        web.pushEntryToHistory(HOME)
        web.pushEntryToHistory(PAGE)

        // The link is taken over by the app; nothing handles tel: here, so a dialog opens and no
        // activity starts.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, link("tel:+6591234567")))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        dialog.dismiss()
        idleMainLooper()
        // Dismissing the dialog steps the web view back once.
        assertEquals(1, web.goBackInvocations)

        // Once a package with that name is installed, the whatsapp: link opens as a view intent
        // carrying the same URI.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, link("whatsapp://send?phone=6591234567")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("whatsapp://send?phone=6591234567", started.dataString)
        // An ordinary page of the same site is not taken over, so the web view loads it itself.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, link(PAGE)))
    }

    private companion object {
        const val HOME = "https://parents.learning.example/mobile/"
        const val PAGE = "https://parents.learning.example/mobile/kids"
    }
}
