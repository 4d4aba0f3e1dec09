package base.app.core.user

import android.content.Context
import androidx.databinding.ObservableField
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** A child's account as the edit screen shows it. */
data class KidInfo(val id: Long, val name: String, val loginId: String, val isEditable: Boolean)

/** What the edit screen shows below the account: the password panel, a request's progress title, the last error. */
data class ProgressState(val resetting: Boolean, val progressTitle: String?, val error: ErrorMessage?)

/**
 * A child's account on the edit screen: loaded from the server once kidIdInput is set (an id of 0
 * leaves nothing to edit and closes the screen); updateLoginId and resetPassword save it.
 */
class EditKidViewModel(val context: Context, val api: ApiClient) : ViewModel() {
    val adultId = MutableLiveData<Long>()
    val kidIdInput = MutableLiveData<Long>()
    /** The child being edited: the id the screen was given. */
    val kidId: LiveData<Long> = kidIdInput
    val isEditing = MutableLiveData(false)
    val isResetting = MutableLiveData(false)
    /** The login id field is editable while editing. */
    val canEdit: LiveData<Boolean> = isEditing
    val loginId = ObservableField("")
    val newPassword = ObservableField("")
    val confirmPassword = ObservableField("")
    val progressTitle = MutableLiveData<String>()
    val errorState = MutableLiveData<UiState?>()
    val finishEvent = MutableLiveData<Boolean>()
    val saveResult = MutableLiveData<UiState>()
    /** The outcome of deleting the account; this screen offers no delete yet. */
    val deleteResult = MutableLiveData<UiState>()
    private val requesting = MutableLiveData(false)

    val kidInfo = MediatorLiveData<KidInfo?>().apply {
        addSource(kidIdInput) { id ->
            if (id == 0L) finishEvent.value = true else viewModelScope.launch { load(id) }
        }
    }

    val progressState = MediatorLiveData<ProgressState>().apply {
        val update = Observer<Any?> {
            value = ProgressState(isResetting.value == true, progressTitle.value.takeIf { requesting.value == true }, errorState.value?.error)
        }
        addSource(isResetting, update)
        addSource(requesting, update)
        addSource(errorState, update)
    }

    private suspend fun load(id: Long): UiState = request {
        val kid = api.get("/adults/${adultId.value}/kids/$id")
        kidInfo.value = KidInfo(id, kid.getString("name"), kid.getString("loginId"), kid.getBoolean("editable"))
        loginId.set(kid.getString("loginId"))
    }

    /** Runs a request while the progress title shows; a server error becomes errorState. */
    suspend fun request(block: suspend () -> Unit): UiState {
        errorState.value = null
        requesting.value = true
        val state = try {
            block()
            UiState(false, null, null, true)
        } catch (e: ApiException) {
            UiState(false, null, ErrorMessage(e.message ?: "", null, null), false).also { errorState.value = it }
        }
        requesting.value = false
        return state
    }
}

/** Saves the child's new login id on the server. */
suspend fun updateLoginId(viewModel: EditKidViewModel, kidId: Long, loginId: String) = with(viewModel) {
    saveResult.value = request {
        api.post("/adults/${adultId.value}/kids/$kidId/login-id", JSONObject().put("loginId", loginId))
        kidInfo.value = kidInfo.value?.copy(loginId = loginId)
    }
}

/** Sets the child's new password on the server. */
suspend fun resetPassword(viewModel: EditKidViewModel, kidId: Long, pw: String) = with(viewModel) {
    saveResult.value = request {
        api.post("/adults/${adultId.value}/kids/$kidId/password", JSONObject().put("password", pw))
    }
}
