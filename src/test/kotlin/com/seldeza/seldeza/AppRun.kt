/*
 * Drives the app through Robolectric with native graphics on a 360x640 dp xhdpi screen. The
 * splash's started intent builds the sign-in activity, and typing and clicking there leads to the
 * main activity once sign-in starts it. Each bottom tab is then selected in turn. The shot helper
 * copies the window into a bitmap and writes it as a PNG. The stub rule must run before any
 * activity is built, because it sets the API URL the app uses.
 */
package com.seldeza.seldeza

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import com.seldeza.seldeza.user.LoginActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): runs the app from its launcher against the stub server as a new user would,
 * signs in as the seeded parent and saves a screenshot of each screen under target/screens/.
 * Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {
    @get:Rule
    val stub = StubServerRule()

    private fun shot(activity: Activity, name: String) {
        // With a condition that is already true, waitFor skips its loop and idles the main looper
        // once, so pending layout and posted work run before the pixels are read.
        waitFor { true }
        val view = activity.window.decorView
        // The bitmap takes the decor view's current size, so the activity must already be laid
        // out: Bitmap.createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The copy reports back through a main-looper handler, and the empty listener ignores its
        // result code; idling the looper on the next line runs that handler before the bitmap is
        // compressed.
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // The folder is relative to the working directory; mkdirs does nothing when it already
        // exists.
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screens/$name.png")
    }

    @Test
    fun run() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash chooses the next screen by starting an activity; building the sign-in
        // activity from that recorded intent reproduces the launch path.
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            shadowOf(splash).nextStartedActivity).setup().get()
        shot(login, "1-sign-in")
        login.findViewById<EditText>(R.id.user_id_text).setText("parent1")
        login.findViewById<EditText>(R.id.password_text).setText("secret1")
        login.findViewById<android.view.View>(R.id.sign_in_button).performClick()
        // peek leaves the started intent in place, so the next line can still take it once the
        // sign-in request has finished on its IO thread.
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.tabs)
        listOf(R.id.homeFragment to "2-home", R.id.activitiesFragmentStart to "3-activities",
            R.id.HOTsTopicsFragment to "4-insights", R.id.notificationsFragment to "5-notifications").forEach { (tab, name) ->
            tabs.selectedItemId = tab
            // Forty rounds of idling and a 50 ms sleep, about two seconds, give the tab's requests
            // time to come back before the shot.
            repeat(40) { waitFor { true }; Thread.sleep(50) }
            shot(main, name)
        }
    }
}
