/*
 * Checks the launch path and app-wide wiring against a freshly reset stub server. It covers where
 * the splash sends a signed-out and a signed-in user, and that both notification channels exist.
 * It also covers the process lifecycle being turned into local foreground and background
 * broadcasts. Finally, it checks how the API client maps a server error code and an unparseable
 * body to its own codes.
 */
package com.seldeza.seldeza

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.InitializationProvider
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import com.seldeza.seldeza.user.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun launcherOpensSignInWhenNobodyIsSignedIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no saved session, the splash starts the login activity by class name and finishes
        // itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // SeldeZaApp created both channels.
        val channels = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels.map { it.id }
        assertEquals(setOf("syllabus", "weekly_summary"), channels.toSet())
    }

    @Test
    fun launcherOpensTheTabsForASignedInParent() {
        // The session preferences must be saved before the splash is built, because the splash
        // reads them when it chooses where to go.
        stub.signIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // A signed-in parent lands on the home destination of the main activity's nav graph.
        assertEquals(R.id.homeFragment, main.navController.currentDestination!!.id)
    }

    @Test
    fun foregroundAndBackgroundAreBroadcast() {
        // The receiver appends actions in arrival order, so the last entry can be checked after
        // the app goes to the background.
        val seen = ArrayList<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                seen += intent.action!!
            }
        }
        // A single filter takes both actions, so one receiver sees both foreground and background
        // events.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("ENTERING_FOREGROUND").apply { addAction("ENTERING_BACKGROUND") })
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // setup() takes the activity through create, start and resume, which brings the process
        // into the foreground.
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The process lifecycle is one per JVM: earlier tests' apps observe it too.
        assertEquals(setOf("ENTERING_FOREGROUND"), seen.toSet())
        // Pausing and stopping the only activity sends the process lifecycle to the background.
        // The process lifecycle delivers its stop after a delay, so the looper clock is moved on
        // by a second before the check.
        controller.pause().stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Only the last entry is checked, because entries from other observers can come before it.
        assertEquals("ENTERING_BACKGROUND", seen.last())
    }

    @Test
    fun apiErrorsMapToTheirCodes() {
        // The client takes a function for its base URL, here the stub's URL.
        val api = ApiClient { stub.server.url }
        // A request that needs a session: the server answers ER001.
        val error = runCatching { runBlocking { api.get("/adults/1/kids") } }.exceptionOrNull() as ApiException
        assertEquals(ApiException.errorCodes["ER001"], error.code)
        // A body that is not JSON must turn into the invalid-response code, not a JSON parsing
        // exception.
        val garbage = runCatching { ApiClient.parse("<html>") }.exceptionOrNull() as ApiException
        assertEquals(ApiException.invalidResponse().code, garbage.code)
        // A well-formed body parses to an object whose data array can be read.
        assertNotNull(ApiClient.parse("{\"data\": []}").optJSONArray("data"))
    }
}
