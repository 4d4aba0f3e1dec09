/*
 * Drives the linked-children and child-account screens by chaining activities as the app launches
 * them: splash, then MainActivity, then LinkKidActivity, then EditKidAccountActivity, each built
 * from the intent its predecessor started. Helpers find rows by child name, swipe with raw
 * MotionEvents, and advance the main looper so bindings and animations settle. Assertions check
 * both the screens and the stub server's kids and links records. openLinkedKids must run first in
 * each test, because it sets mainController and linkedKidsIntent.
 */
package com.seldeza.seldeza.user

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.SplashActivity
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Linked children and a child's account, run from the launcher against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val stub = StubServerRule()

    private lateinit var mainController: ActivityController<MainActivity>
    private val main get() = mainController.get()
    /**
     * Kept so the linked-children result can be handed back to MainActivity as the reply to this
     * very request.
     */
    private lateinit var linkedKidsIntent: Intent

    /** Lets bindings, layouts and animations run. */
    private fun frames(ms: Long = 300) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Three adapter items are the two linked children plus the add-child row at position 2.
     */
    private fun openLinkedKids(): LinkKidActivity {
        stub.signIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        mainController = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        main.findViewById<View>(R.id.kids_button).performClick()
        linkedKidsIntent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(LinkKidActivity::class.java, linkedKidsIntent).setup().get()
        waitFor { list(activity).adapter!!.itemCount == 3 }
        frames()
        return activity
    }

    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.list_view)

    /**
     * Searches only rows currently laid out; first() throws if no row shows the name.
     */
    private fun row(activity: Activity, name: String): View = (0 until list(activity).childCount).map { list(activity).getChildAt(it) }
        .first { it.findViewById<TextView?>(R.id.kid_name_text)?.text == name }

    /**
     * Swipes right to left across the row's middle: down at 90% of the width, eight moves of 10%
     * each, up at 10%, 20 ms apart in event time; on a 400 px list x runs 360, 320, ..., 40. One
     * second of frames lets the row settle and the confirmation dialog open.
     */
    private fun swipe(activity: Activity, name: String) {
        val list = list(activity)
        val y = row(activity, name).let { it.top + it.height / 2f }
        var time = 0L
        fun send(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0)).also { time += 20 }
        send(MotionEvent.ACTION_DOWN, list.width * 0.9f)
        for (i in 1..8) send(MotionEvent.ACTION_MOVE, list.width * (0.9f - i * 0.1f))
        send(MotionEvent.ACTION_UP, list.width * 0.1f)
        frames(1000)
    }

    /**
     * Waits for the child's name to be bound before the account screen is used.
     */
    private fun openAccount(name: String): EditKidAccountActivity {
        val linked = openLinkedKids()
        row(linked, name).findViewById<View>(R.id.edit_button).performClick()
        val activity = Robolectric.buildActivity(EditKidAccountActivity::class.java, shadowOf(linked).nextStartedActivity).setup().get()
        waitFor { text(activity, R.id.kid_name_text) == name }
        frames()
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) {
        val button = activity.findViewById<View>(id)
        // Fails on a hidden or disabled button instead of letting performClick act on it anyway.
        assertTrue(button.isShown && button.isEnabled)
        button.performClick()
        frames()
    }

    private fun kid(id: Long) = stub.server.find("kids", "id", id)!!

    /**
     * True only for a link between adult 1 and the given child.
     */
    private fun linked(kidId: Long) = stub.server.objects("links").any { it.getLong("adultId") == 1L && it.getLong("kidId") == kidId }

    @Test
    fun tappingAChildSelectsItAndCloses() {
        val activity = openLinkedKids()
        assertEquals(listOf("Mia Tan", "Leo Tan"), listOf(0, 1).map { list(activity).getChildAt(it).findViewById<TextView>(R.id.kid_name_text).text })
        // As after adding a child: a new MainActivity opens before the old one is destroyed.
        val next = Robolectric.buildActivity(MainActivity::class.java, main.intent).setup().get()
        mainController.pause().stop().destroy()
        row(activity, "Leo Tan").performClick()
        assertTrue(activity.isFinishing)
        // The chosen child's id, 12, is stored as kid_id in the "session" preferences.
        assertEquals(12L, RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).getLong("kid_id", 0))
        // The home page, every child's, stays: back leaves without a crash.
        next.onBackPressedDispatcher.onBackPressed()
        assertTrue(next.isFinishing)
    }

    @Test
    fun editButtonOpensTheChildsAccount() {
        val activity = openLinkedKids()
        row(activity, "Mia Tan").findViewById<View>(R.id.edit_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EditKidAccountActivity::class.java.name, intent.component!!.className)
        // The edit intent carries the adult and the tapped child: adult 1, child 11 for Mia.
        assertEquals(1L, intent.getLongExtra("ADULT_ID", 0))
        assertEquals(11L, intent.getLongExtra("KID_ID", 0))
    }

    @Test
    fun swipeUnlinksOnlyAfterConfirmation() {
        val activity = openLinkedKids()
        swipe(activity, "Leo Tan")
        // Cancelling leaves the link and slides the row back to translationX 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        frames(1000)
        assertTrue(linked(12))
        assertEquals(0f, row(activity, "Leo Tan").translationX)

        swipe(activity, "Leo Tan")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming removes Leo, leaving Mia plus the add-child row; Mia's link is untouched.
        waitFor { list(activity).adapter!!.itemCount == 2 }
        assertFalse(linked(12))
        assertTrue(linked(11))
    }

    @Test
    fun addChildRowLeadsToTheSignInLinkStep() {
        val activity = openLinkedKids()
        // Position 2 is the add-child row; the screen finishes with RESULT_OK and the ADD_CHILD
        // flag, and MainActivity answers by starting LoginActivity.
        list(activity).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra(LinkKidActivity.ADD_CHILD, false))
        shadowOf(main).receiveResult(linkedKidsIntent, result.resultCode, result.resultIntent)
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // A new child's relationship is chosen, not the selected child's changed.
        assertFalse(login.hasExtra("HAS_RELATIONSHIPS"))
    }

    @Test
    fun changingTheLoginIdSavesItOnTheServer() {
        val activity = openAccount("Mia Tan")
        assertEquals("mia01", text(activity, R.id.login_id_edit_text))
        click(activity, R.id.modify_button)
        type(activity, R.id.login_id_edit_text, "mia02")
        click(activity, R.id.confirm_edit_button)
        waitFor { kid(11).getString("loginId") == "mia02" }
        // The reply reaches the screen after the server has saved: editing ends.
        waitFor { frames(); activity.findViewById<View>(R.id.modify_button).isShown }
    }

    @Test
    fun takenLoginIdShowsTheServersErrorAndSavesNothing() {
        val activity = openAccount("Mia Tan")
        click(activity, R.id.modify_button)
        // "leo01" is Leo's login id, so the server refuses it and Mia's stays "mia01".
        type(activity, R.id.login_id_edit_text, "leo01")
        click(activity, R.id.confirm_edit_button)
        waitFor { text(activity, R.id.error_text) == "This login ID is taken." }
        assertEquals("mia01", kid(11).getString("loginId"))
    }

    @Test
    fun passwordResetSendsOnlyMatchingEntries() {
        val activity = openAccount("Mia Tan")
        click(activity, R.id.reset_button)
        type(activity, R.id.password_edit_text, "new-pass")
        // The confirmation differs by one letter; the mismatch is caught on screen and nothing
        // reaches the server.
        type(activity, R.id.password_edit_confirm_text, "new-pas")
        click(activity, R.id.confirm_reset_button)
        assertEquals("The passwords don't match.\nEnter the same new password twice.", text(activity, R.id.error_text))
        assertEquals("mia-pass", kid(11).getString("password"))

        type(activity, R.id.password_edit_confirm_text, "new-pass")
        click(activity, R.id.confirm_reset_button)
        waitFor { kid(11).getString("password") == "new-pass" }
    }

    @Test
    fun accountNotEditableHereOpensTheContactPage() {
        // Leo's account cannot be edited here: modify opens the contact page and the login field
        // stays disabled.
        val activity = openAccount("Leo Tan")
        click(activity, R.id.modify_button)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://products.example/contact/", intent.dataString)
        assertFalse(activity.findViewById<View>(R.id.login_id_edit_text).isEnabled)
    }
}
