package base.app.core.user

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.shared.ui.ErrorMessage
import app.core.shared.ui.UiState
import base.app.core.model.link.KidLink
import com.app.core.model.profile.relationship.RelationshipType
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import d.a.a.j0.Session
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The signed-in adult's linked children, loaded from the server, and the state of an unlink; the
 * chosen child goes to kidSelection.
 */
class KidLinkViewModel(val context: Context, val api: ApiClient, private val session: Session, val kidSelection: KidSelection) : ViewModel() {
    val progressTitle = MutableLiveData<String>()
    val kidLinks = MutableLiveData<List<KidLink>>()
    /** True while an unlink runs. */
    val unlinkProgress = MutableLiveData<Boolean>()
    /** The outcome of the last unlink (the KidLink as result) or of a failed load of the list. */
    val unlinkResult = MutableLiveData<UiState>()

    init {
        loadKidLinks()
    }

    fun loadKidLinks() {
        viewModelScope.launch {
            try {
                val links = api.get("/adults/${session.adultId}/kids").getJSONArray("data")
                kidLinks.value = (0 until links.length()).map { kidLink(links.getJSONObject(it)) }
            } catch (e: ApiException) {
                unlinkResult.value = UiState(false, null, ErrorMessage(e.message ?: "", null, null), false)
            }
        }
    }

    private fun kidLink(json: JSONObject): KidLink {
        val kid = json.getJSONObject("kid")
        val relationship = RelationshipType.values().first { it.value.toInt() == json.getInt("relationship") }
        return KidLink(json.getLong("adultId"), KidLink.Kid(kid.getLong("id"), kid.getString("name")), relationship)
    }
}

/** Unlinks the child on the server while unlinkProgress shows; the outcome goes to unlinkResult. */
suspend fun unlinkKid(viewModel: KidLinkViewModel, kidLink: KidLink) = with(viewModel) {
    unlinkProgress.value = true
    val result = try {
        api.delete("/adults/${kidLink.adultId}/kids/${kidLink.kid.id}")
        UiState(false, kidLink, null, true)
    } catch (e: ApiException) {
        UiState(false, null, ErrorMessage(e.message ?: "", null, null), false)
    }
    unlinkProgress.value = false
    unlinkResult.value = result
}
