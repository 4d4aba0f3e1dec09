package app.core.shared.auth

import android.content.Context
import android.telephony.PhoneNumberUtils
import androidx.databinding.ObservableField
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState
import com.app.core.model.profile.relationship.RelationshipType
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import com.seldeza.seldeza.R
import d.a.a.j0.Session
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * The one view model of the sign-in graph, scoped to LoginActivity so that its screens share the
 * typed values and states: the forms' fields, the requests to the sign-in service, and the
 * process that picks the next screen once a parent is signed in (processId).
 */
class AuthViewModel(val context: Context, val session: Session, private val api: ApiClient) : ViewModel() {
    /** Set when LoginActivity is opened straight to linking a child; a sign-in then picks no next screen. */
    var ignoreAuthChanges = false
    /** Whether a parent is signed in. */
    val firebaseUser = MutableLiveData(session.isSignedIn)
    /** The next screen of the process (CHOOSE_RELATIONSHIP .. PLAN_SELECTION); LoginProcessIdObserver shows it. */
    val processId = MutableLiveData<Int>()
    /** A string id of the process's own error, shown by LoginErrorMessageIdObserver. */
    val errorMessageId = MutableLiveData<Int>()
    /** The parent's relationship with the child to link. */
    var selectedRelationship: RelationshipType? = null

    val userId = ObservableField("")
    val password = ObservableField("")
    val email = ObservableField("")
    val phoneNumber = ObservableField("")
    val otp = ObservableField("")
    val selectedCountryCode = MutableLiveData(context.resources.getStringArray(R.array.priority_countries)[0])
    val countryName: LiveData<String> = Transformations.map(selectedCountryCode) { Locale("", it).displayCountry }
    val progressTitle = MutableLiveData<String>()
    val isLoading = MutableLiveData(false)
    val submitEnabled: LiveData<Boolean> = Transformations.map(isLoading) { !it }
    /** Seconds until another code may be requested. */
    val resendCountdown = MutableLiveData(0)
    /** 0 while a code may be requested, 1 while the resend countdown runs. */
    val mode = MutableLiveData(0)

    /** Signing in with user id and password. */
    val feedback = MutableLiveData<UiState?>()
    val otpRequestState = MutableLiveData<UiState?>()
    val otpAuthenticationState = MutableLiveData<UiState?>()
    /** Requesting and checking a sign-in code. */
    val otpFeedback: LiveData<UiState?> = MediatorLiveData<UiState?>().apply {
        addSource(otpRequestState) { value = it }
        addSource(otpAuthenticationState) { value = it }
    }
    /** Requesting a code to register a phone number or to sign up: its errors and the sent code. */
    val phoneErrorState = MutableLiveData<UiState?>()
    val otpSentState: LiveData<UiState?> get() = phoneErrorState
    /** Registering the phone number with its code. */
    val otpErrorState = MutableLiveData<UiState?>()
    val loadingState: LiveData<UiState?> get() = otpErrorState
    /** Signing up: the form's errors and the server's result. */
    val signUpErrorState = MutableLiveData<UiState?>()
    val signUpResult: LiveData<UiState?> get() = signUpErrorState

    val header = MutableLiveData(context.getString(R.string.link_kid_header))
    val emptyMessage = MutableLiveData<String?>(context.getString(R.string.link_kid_empty_message))
    val loading = MutableLiveData(false)
    val addChildText: String = context.getString(R.string.link_kid_fragment_add_child)
    private var knownKids: Set<Long>? = null
    /** LINKED once a child was linked while the link screen showed; read again each time the screen shows. */
    val fragmentState: MutableLiveData<Int> = object : MutableLiveData<Int>(0) {
        override fun onActive() {
            viewModelScope.launch { loadLinkedKids() }
        }
    }

    fun setCountryCode(countryCode: String) {
        selectedCountryCode.value = countryCode
    }

    suspend fun signIn() {
        val reply = report(feedback) {
            api.post("/auth/signin", JSONObject().put("userId", userId.get()).put("password", password.get()))
        } ?: return
        signedIn(reply)
    }

    suspend fun requestOtp(countryCode: String, phoneNumber: String) =
        requestCode("/auth/codes", countryCode, phoneNumber, otpRequestState)

    suspend fun requestSignUpOtp(countryCode: String, phoneNumber: String) =
        requestCode("/auth/signup/codes", countryCode, phoneNumber, phoneErrorState)

    suspend fun requestPhoneOtp(countryCode: String, phoneNumber: String) =
        requestCode("/auth/codes", countryCode, phoneNumber, phoneErrorState)

    /** Checks a sign-in code: a known number signs its parent in, a new one goes on to sign up. */
    suspend fun authenticateWithOtp(otp: String) {
        val reply = report(otpAuthenticationState) {
            api.post("/auth/codes/verify", JSONObject().put("phone", phone()).put("code", otp))
        } ?: return
        if (reply.has("token")) signedIn(reply) else processId.value = SIGN_UP
    }

    suspend fun registerPhoneNumber(otp: String) {
        report(otpErrorState) { api.post("/auth/phone", JSONObject().put("phone", phone()).put("code", otp)) } ?: return
        nextStep()
    }

    suspend fun signUp(otp: String, email: String, userId: String, password: String) {
        val reply = report(signUpErrorState) {
            api.post("/auth/signup", JSONObject().put("phone", phone()).put("code", otp)
                .put("email", email).put("userId", userId).put("password", password))
        } ?: return
        session.signIn(reply.getString("token"), reply.getLong("adultId"))
        firebaseUser.value = true
        processId.value = PLAN_SELECTION
    }

    suspend fun updateKidRelationship(kid: Long, relationshipType: RelationshipType) {
        if (!saveRelationship(kid, relationshipType)) return
        selectedRelationship = relationshipType
        processId.value = LINK_KID
    }

    private suspend fun saveRelationship(kid: Long, relationshipType: RelationshipType): Boolean = try {
        api.post("/auth/relationships", JSONObject().put("kidId", kid).put("relationship", relationshipType.value))
        true
    } catch (e: ApiException) {
        errorMessageId.value = R.string.error_update_kid_relationship
        false
    }

    private fun phone(): String =
        PhoneNumberUtils.formatNumberToE164(phoneNumber.get(), selectedCountryCode.value) ?: phoneNumber.get() ?: ""

    private suspend fun requestCode(path: String, countryCode: String, phoneNumber: String, state: MutableLiveData<UiState?>) {
        report(state) { api.post(path, JSONObject().put("phone", PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode))) } ?: return
        viewModelScope.launch {
            mode.value = 1
            for (seconds in RESEND_SECONDS downTo 1) {
                resendCountdown.value = seconds
                delay(1000)
            }
            resendCountdown.value = 0
            mode.value = 0
        }
    }

    /** Runs a request, showing it in [state]: loading, then done with the reply or failed with the server's message. */
    private suspend fun report(state: MutableLiveData<UiState?>, request: suspend () -> JSONObject): JSONObject? {
        state.value = UiState(true, null, null, false)
        isLoading.value = true
        return try {
            request().also { state.value = UiState(false, it, null, true) }
        } catch (e: ApiException) {
            state.value = UiState(false, null, ErrorMessage(e.message ?: "", null, null), false)
            null
        } finally {
            isLoading.value = false
        }
    }

    private suspend fun signedIn(reply: JSONObject) {
        session.signIn(reply.getString("token"), reply.getLong("adultId"))
        firebaseUser.value = true
        if (!ignoreAuthChanges) nextStep()
    }

    /** Reads the signed-in parent's account: without a phone number it is registered next, without children one is linked. */
    private suspend fun nextStep() {
        val profile = try {
            api.get("/auth/profile")
        } catch (e: ApiException) {
            errorMessageId.value = R.string.error_loading_account
            return
        }
        val kids = profile.getJSONArray("kids")
        processId.value = when {
            profile.optString("phone").isEmpty() -> REGISTER_PHONE
            kids.length() == 0 -> CHOOSE_RELATIONSHIP
            else -> {
                session.selectKid(kids.getJSONObject(0).getLong("id"))
                MAIN
            }
        }
    }

    private suspend fun loadLinkedKids() {
        loading.value = true
        val kids = try {
            api.get("/auth/profile").getJSONArray("kids")
        } catch (e: ApiException) {
            errorMessageId.value = R.string.error_loading_account
            return
        } finally {
            loading.value = false
        }
        val all = (0 until kids.length()).map { kids.getJSONObject(it) }
        val known = knownKids ?: return run { knownKids = all.map { it.getLong("id") }.toSet() }
        val linked = all.firstOrNull { it.getLong("id") !in known } ?: return
        // The child was linked without the relationship chosen in this flow.
        selectedRelationship?.let { saveRelationship(linked.getLong("id"), it) }
        session.selectKid(linked.getLong("id"))
        emptyMessage.value = null
        header.value = context.getString(R.string.link_kid_linked, linked.getString("name"))
        fragmentState.value = LINKED
    }

    companion object {
        const val CHOOSE_RELATIONSHIP = 1
        const val LINK_KID = 2
        const val MAIN = 3
        const val REGISTER_PHONE = 4
        const val SIGN_UP = 5
        const val PLAN_SELECTION = 6
        /** fragmentState once a child is linked. */
        const val LINKED = 1
        private const val RESEND_SECONDS = 30
    }
}

/** The child whose data the tabs show, or null when none is selected. */
val Session.selectedKid: Long? get() = selectedKidId.value?.takeIf { it != 0L }
