/*
 * Builds both sign-in pages and wires each one to the shared AuthViewModel. Typed text flows into
 * the model's observable fields, and buttons start its requests or call the fragment. The model's
 * LiveData flows back into the progress text, the country name and the resend countdown. All
 * wiring happens when a page is created, tied to the fragment's view lifecycle.
 */
package app.client.core.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.databinding.ObservableField
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.core.shared.auth.AuthViewModel
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.AuthFragment
import kotlinx.coroutines.launch

/**
 * The sign-in screen's two pages: 0 signs in with user id and password, 1 with a phone number and
 * a one-time code (through the fragment's AuthActions). Both pages show the progress and the
 * contact link.
 */
class AuthPagerAdapter(
    private val viewModel: AuthViewModel,
    private val fragment: AuthFragment,
    private val openCountrySelector: () -> Unit,
    private val openContactPage: () -> Unit
) : RecyclerView.Adapter<AuthPagerAdapter.Page>() {

    class Page(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = 2

    /**
     * Each position is its own view type, so onCreateViewHolder can choose the layout from the
     * type alone: 0 is the user id page and 1 is the phone page.
     */
    override fun getItemViewType(position: Int) = position

    /**
     * Everything is wired here, once per created page, because onBindViewHolder does nothing.
     * Observing with the view lifecycle owner stops the updates when the fragment's view is
     * destroyed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Page {
        val layout = if (viewType == 0) R.layout.auth_page_user_id else R.layout.auth_page_otp
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val owner = fragment.viewLifecycleOwner
        val progressText = view.findViewById<TextView>(R.id.progress_text)
        viewModel.progressTitle.observe(owner) { progressText.text = it }
        viewModel.isLoading.observe(owner) { progressText.visibility = if (it) View.VISIBLE else View.GONE }
        view.findViewById<View>(R.id.contact_text).setOnClickListener { openContactPage() }
        if (viewType == 0) {
            bindText(view.findViewById(R.id.user_id_text), viewModel.userId)
            bindText(view.findViewById(R.id.password_text), viewModel.password)
            view.findViewById<View>(R.id.sign_in_button).setOnClickListener {
                // The title is set before the request so that the progress text already holds it
                // when signIn, through report, raises isLoading.
                viewModel.progressTitle.value = it.context.getString(R.string.sign_in_progress_title)
                // The sign-in runs in the view model's scope, not the page's, so it keeps running
                // if the page's view goes away.
                viewModel.viewModelScope.launch { viewModel.signIn() }
            }
        } else {
            val countryText = view.findViewById<TextView>(R.id.country_text)
            viewModel.countryName.observe(owner) { countryText.text = it }
            countryText.setOnClickListener { openCountrySelector() }
            bindText(view.findViewById(R.id.phone_number_text), viewModel.phoneNumber)
            bindText(view.findViewById(R.id.otp_text), viewModel.otp)
            val requestButton = view.findViewById<Button>(R.id.request_otp_button)
            requestButton.setOnClickListener { fragment.onRequestOtpClick(it) }
            viewModel.resendCountdown.observe(owner) {
                // Above zero the button shows the seconds left, counting 30 down to 1 as
                // requestCode counts. At 0 it shows the request text again.
                requestButton.text = if (it > 0) view.context.getString(R.string.resend_countdown, it)
                else view.context.getString(R.string.request_otp_button_text)
            }
            view.findViewById<View>(R.id.verify_otp_button).setOnClickListener { fragment.onVerifyOtpClick(it) }
        }
        return Page(view)
    }

    override fun onBindViewHolder(holder: Page, position: Int) {}

    /**
     * The text moves one way only. The field's current value is copied in once, then every edit is
     * written back to the field. Later changes made to the field don't reach the EditText.
     */
    private fun bindText(editText: EditText, field: ObservableField<String>) {
        editText.setText(field.get())
        editText.doAfterTextChanged { field.set(it.toString()) }
    }
}
