package d.a.a.j0

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.seldeza.api.ApiClient

/**
 * The signed-in parent and the child whose data the tabs show, kept in preferences so that a
 * restart stays signed in. The API client sends its token.
 */
class Session(context: Context, private val api: ApiClient) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** The selected child's id; MainActivity sets it from LinkKidActivity's selection. */
    val selectedKidId by lazy { MutableLiveData(prefs.getLong(KID_ID, 0L)) }

    init {
        api.tokenSource = { token }
    }

    val isSignedIn: Boolean get() = token != null

    var token: String?
        get() = prefs.getString(TOKEN, null)
        set(value) = prefs.edit().putString(TOKEN, value).apply()

    var adultId: Long
        get() = prefs.getLong(ADULT_ID, 0L)
        set(value) = prefs.edit().putLong(ADULT_ID, value).apply()

    fun selectKid(kidId: Long) {
        prefs.edit().putLong(KID_ID, kidId).apply()
        selectedKidId.value = kidId
    }

    fun signIn(token: String, adultId: Long) {
        this.token = token
        this.adultId = adultId
    }

    private companion object {
        const val TOKEN = "token"
        const val ADULT_ID = "adult_id"
        const val KID_ID = "kid_id"
    }
}
