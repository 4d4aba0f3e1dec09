package d.d.c.u

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import app.client.core.model.Country
import java.util.Locale

/** Helpers of the sign-in screens. */
object SignInHelpers {
    /** The watcher each form field gets: typing again clears the error shown on the field. */
    @JvmStatic
    fun clearErrorWatcher(editText: EditText): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            editText.error = null
        }
    }

    /** Every country the platform knows, by ISO code, named in the context's language. */
    @JvmStatic
    fun countriesByCode(context: Context): Map<String, Country> {
        val locale = context.resources.configuration.locales[0]
        return Locale.getISOCountries().associateWith { Country(it, Locale("", it).getDisplayCountry(locale)) }
    }
}
