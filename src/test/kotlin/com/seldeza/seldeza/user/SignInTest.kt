/*
 * Runs LoginActivity under Robolectric against the stub server held by StubServerRule, and checks
 * the user id and password form, the phone and one-time code form, the country selector, sign-up,
 * adding a missing phone number and adding a child. The helpers type into fields, click, and run
 * the main looper's pending work after each click, so checks made only on the device can be
 * asserted at once. Results that depend on the server's reply are awaited with waitFor. Tests read
 * the issued codes straight from the server state's `otps` and check the "session" preferences for
 * the ids the app stores.
 */
package com.seldeza.seldeza.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.core.shared.auth.AuthViewModel
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.SplashActivity
import com.seldeza.seldeza.StubServerRule
import com.seldeza.seldeza.StubServerRule.Companion.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The sign-in graph of LoginActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val stub = StubServerRule()
    /**
     * A getter, so each test reaches the application Robolectric builds for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read for `adult_id` and `kid_id`; the default of 0 makes a key that was never written fail
     * the assertions.
     */
    private val session get() = app.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * By default a bare LoginActivity intent; setup() takes the activity through create, start and
     * resume before any typing.
     */
    private fun login(intent: Intent = Intent(app, LoginActivity::class.java)): Activity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Idling the main looper after the click runs the work the click posted, such as a dialog or a
     * field error, before the next line asserts it.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * findViewById gives null for an id not in the current layout, so this gives null and `shows`
     * gives false instead of throwing; isShown is false if the view or any ancestor is hidden.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()
    private fun Activity.shows(id: Int) = findViewById<View>(id)?.isShown == true
    /**
     * Peeks without taking the intent off the queue, so waitFor can poll it repeatedly;
     * nextStartedActivity, used elsewhere, takes it off.
     */
    private fun Activity.next() = shadowOf(this).peekNextStartedActivity()?.component?.className
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun str(id: Int) = app.getString(id)
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    private fun waitDialog(title: String) = waitFor { dialog() == title }
    /**
     * The `!!` fails the test at once if no code was issued for that number, since the stub keeps
     * the code in its state.
     */
    private fun code(phone: String) = stub.server.find("otps", "phone", phone)!!.getString("code")

    private fun Activity.phoneTab() {
        // Page 1 of the pager is the phone form; idling lets the page switch finish.
        findViewById<ViewPager2>(R.id.forms_pager).currentItem = 1
        idle()
    }

    /** A new phone number's right code leads to signing up. */
    private fun Activity.reachSignUp(phone: String = "81234567") {
        phoneTab()
        type(R.id.phone_number_text, phone)
        click(R.id.request_otp_button)
        // The stub records the number with "+65" in front of what was typed, so lookups use that
        // form.
        waitFor { stub.server.find("otps", "phone", "+65$phone") != null }
        type(R.id.otp_text, code("+65$phone"))
        click(R.id.verify_otp_button)
        waitFor { shows(R.id.email_text) }
    }

    @Test
    fun signInWithUserIdAndPassword() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Builds LoginActivity from the intent the splash screen started, so the test follows the
        // app's own route in.
        val a = login(shadowOf(splash).nextStartedActivity)
        a.type(R.id.user_id_text, "parent1")
        a.type(R.id.password_text, "wrong")
        a.click(R.id.sign_in_button)
        // The stub answers a wrong password with this message, shown as a dialog title.
        waitDialog("The user ID or password is wrong.")
        a.type(R.id.password_text, "secret1")
        a.click(R.id.sign_in_button)
        waitFor { a.next() == MainActivity::class.java.name }
        // adult 1 is parent1 in the stub's starting state, and kid 11 is linked to that adult.
        assertEquals(1L, session.getLong("adult_id", 0))
        assertEquals(11L, session.getLong("kid_id", 0))
    }

    @Test
    fun phoneAndCodeChecks() {
        val a = login()
        a.phoneTab()
        a.click(R.id.request_otp_button)
        assertEquals(str(R.string.error_missing_phone_number_description), dialog())
        a.type(R.id.phone_number_text, "123")
        a.click(R.id.request_otp_button)
        assertEquals(str(R.string.error_invalid_phone_number_description), dialog())
        assertNull(stub.server.state.optJSONArray("otps"))
        a.type(R.id.phone_number_text, "91234567")
        a.click(R.id.request_otp_button)
        // The button turns into this countdown only after a code has been issued.
        waitFor { a.text(R.id.request_otp_button) == "Resend in 30 s" }
        a.click(R.id.verify_otp_button)
        assertEquals(str(R.string.error_empty_otp_description), dialog())
        // The stub issues codes from 100000 + nextInt(900000), that is 100000 to 999999, so
        // "000000" can never match.
        a.type(R.id.otp_text, "000000")
        a.click(R.id.verify_otp_button)
        waitDialog("The code is wrong or has expired.")
        a.type(R.id.otp_text, code("+6591234567"))
        a.click(R.id.verify_otp_button)
        // The verify call returns a session only for a number already on an adult, so MainActivity
        // opening shows +6591234567 belongs to a seeded account.
        waitFor { a.next() == MainActivity::class.java.name }
    }

    @Test
    fun countrySelector() {
        val a = login()
        a.phoneTab()
        a.click(R.id.country_text)
        // Robolectric only records the start for result, so the test builds the selector itself
        // from that intent and later hands its result back with receiveResult.
        val request = shadowOf(a).nextStartedActivityForResult
        val selector = Robolectric.buildActivity(CountrySelectorActivity::class.java, request.intent).setup().get()
        val list = selector.findViewById<RecyclerView>(R.id.country_list_view)
        waitFor { (list.adapter?.itemCount ?: 0) > 200 }
        list.measure(0, 0)
        // Without a measure and layout the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition gives null; the 100000 pixel height leaves room for the
        // first seven rows.
        list.layout(0, 0, 1000, 100000)
        val rows = (0 until 7).map { (list.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() }
        // Four countries come first, then a section row "A" and the alphabetical list; position 1
        // is Malaysia, whose code is MY.
        assertEquals(listOf("Singapore", "Malaysia", "Indonesia", "Philippines", "A", "Afghanistan", "Albania"), rows)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val result = shadowOf(selector)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("MY", result.resultIntent.getStringExtra("COUNTRY_CODE"))
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result.resultIntent)
        idle()
        assertEquals("Malaysia", a.text(R.id.country_text))
        // Built with no intent; the back button must still finish with RESULT_CANCELED.
        val back = Robolectric.buildActivity(CountrySelectorActivity::class.java).setup().get()
        back.click(R.id.back_button)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
    }

    @Test
    fun newNumberSignsUpSeesPlansChoosesRelationship() {
        val a = login()
        a.type(R.id.user_id_text, "parent2")
        a.type(R.id.password_text, "secret2")
        a.reachSignUp()
        a.type(R.id.email_text, "p2@example.com")
        // The code field holds the verified code, which the sign-up uses up.
        a.click(R.id.submit_button)
        waitFor { a.shows(R.id.continue_button) }
        val adult = stub.server.find("adults", "userId", "parent2")!!
        // One joined string checks the password, email and "+65" phone together.
        assertEquals("secret2/p2@example.com/+6581234567", "${adult["password"]}/${adult["email"]}/${adult["phone"]}")
        a.click(R.id.continue_button)
        a.click(R.id.father_button)
        waitFor { a.shows(R.id.add_child_button) }
        // A new adult has no links, so the linked-children list shows its empty message.
        assertEquals(str(R.string.link_kid_empty_message), a.text(R.id.empty_message_text))
    }

    @Test
    fun signUpChecksRunInOrder() {
        val a = login()
        a.reachSignUp()
        a.click(R.id.submit_button)
        // With the first tab left empty, the user id and password check fails before any other.
        assertEquals(str(R.string.error_empty_kid_user_id_or_password), dialog())
        // The user id and password are the ones typed on the sign-in screen's first tab.
        val vm = ViewModelProvider(a as LoginActivity).get(AuthViewModel::class.java)
        vm.userId.set("parent2")
        vm.password.set("secret2")
        a.click(R.id.submit_button)
        assertEquals(str(R.string.error_empty_email_address), dialog())
        a.type(R.id.email_text, "not-an-email")
        a.click(R.id.submit_button)
        assertEquals(str(R.string.error_invalid_email_address), dialog())
        a.type(R.id.email_text, "p2@example.com")
        // reachSignUp left the verified code in this field; clearing it reaches the last check.
        a.type(R.id.otp_text, "")
        a.click(R.id.submit_button)
        assertEquals(str(R.string.error_empty_otp_description), dialog())
        // None of the failed submits created an adult on the server.
        assertNull(stub.server.find("adults", "userId", "parent2"))
    }

    @Test
    fun accountWithoutPhoneRegistersNumber() {
        // Without a phone on adult 1, a correct password sign-in shows a form for registering a
        // number instead of going on.
        stub.server.find("adults", "id", 1)!!.remove("phone")
        val a = login()
        a.type(R.id.user_id_text, "parent1")
        a.type(R.id.password_text, "secret1")
        a.click(R.id.sign_in_button)
        waitFor { a.shows(R.id.submit_button) }
        val phone = a.findViewById<EditText>(R.id.phone_number_text)
        val otp = a.findViewById<EditText>(R.id.otp_text)
        a.click(R.id.request_otp_button)
        // On this form the errors appear on the fields themselves, not as dialogs.
        assertEquals(str(R.string.error_missing_phone_number_description), phone.error)
        a.type(R.id.phone_number_text, "123")
        assertNull(phone.error)
        a.click(R.id.request_otp_button)
        assertEquals(str(R.string.error_invalid_phone_number_description), phone.error)
        a.type(R.id.phone_number_text, "98765432")
        a.click(R.id.request_otp_button)
        waitFor { stub.server.find("otps", "phone", "+6598765432") != null }
        a.click(R.id.submit_button)
        assertEquals(str(R.string.error_empty_otp_description), otp.error)
        a.type(R.id.otp_text, "000000")
        a.click(R.id.submit_button)
        // The server's wrong-code message appears as the code field's error.
        waitFor { otp.error == "The code is wrong or has expired." }
        a.type(R.id.otp_text, code("+6598765432"))
        a.click(R.id.submit_button)
        waitFor { a.next() == MainActivity::class.java.name }
        // The account now holds the number the verified code was issued for.
        assertEquals("+6598765432", stub.server.find("adults", "id", 1)!!.getString("phone"))
    }

    @Test
    fun addingAChildSavesTheRelationshipOnlyForItAndLinksByQrScan() {
        stub.signIn()
        // As MainActivity opens it from the linked children's add-child row.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = controller.get()
        a.click(R.id.mother_button)
        waitFor { a.shows(R.id.add_child_button) && !a.shows(R.id.loading_view) }
        a.click(R.id.add_child_button)
        assertEquals(QrScanActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The QR scan screen links Zoe, then closes.
        controller.pause().stop()
        // The link to kid 13 is written into the stub's state while the activity is stopped, as
        // the scan would.
        stub.server.array("links").put(JSONObject().put("adultId", 1).put("kidId", 13))
        controller.restart().resume()
        waitFor { a.next() == MainActivity::class.java.name }
        assertEquals(13L, session.getLong("kid_id", 0))
        // The mother choice is saved as relationship 2 on the new link only; the existing link to
        // kid 11 keeps relationship 1.
        assertEquals(2, stub.server.find("links", "kidId", 13)!!.getInt("relationship"))
        assertEquals(1, stub.server.find("links", "kidId", 11)!!.getInt("relationship"))
    }
}
