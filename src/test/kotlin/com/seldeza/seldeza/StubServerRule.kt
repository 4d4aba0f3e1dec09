package com.seldeza.seldeza

import android.content.Context
import com.seldeza.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Test helpers: one stub server per JVM (its URL is the app's API setting), put back to its seed
 * before each test; sign-in by session token; waiting for the app's requests on the main looper.
 */
class StubServerRule : ExternalResource() {
    val server get() = shared

    override fun before() {
        shared.reset()
        // Each Robolectric sandbox has its own server; the app reads this setting at each request.
        System.setProperty("seldeza.api.url", shared.url)
    }

    /** Signs the seeded parent in as a finished sign-in leaves the app: token, adult id and selected child saved. */
    fun signIn(adultId: Long = 1, kidId: Long = 11) {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
        prefs.edit().putString("token", server.newSession(adultId)).putLong("adult_id", adultId).putLong("kid_id", kidId).commit()
    }

    companion object {
        val shared: StubServer by lazy {
            StubServer().start()
        }

        /** Runs the main looper until the condition holds (the app's requests run on IO threads). */
        fun waitFor(timeoutSeconds: Long = 10, condition: () -> Boolean) {
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
            while (!condition()) {
                if (System.nanoTime() > end) throw AssertionError("condition not met in ${timeoutSeconds}s")
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            ShadowLooper.idleMainLooper()
        }
    }
}
