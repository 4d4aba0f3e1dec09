/*
 * Fetches both notification lists from the server and exposes each one as LiveData by
 * NotificationType. refresh runs the general request first, then the child's. It raises loading
 * and refreshing for the whole round and clears errors first. Each response's data array is parsed
 * into Notification entries, and the type field picks the content class.
 */
package app.core.base.notifications

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.core.base.messages.NotificationIds
import app.core.base.messages.NotificationMessage
import app.core.shared.ui.ErrorMessage
import com.seldeza.api.ApiClient
import com.seldeza.api.ApiException
import d.a.a.j0.Session
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Loads the general notifications and those about the selected child from the server; a failed
 * request leaves its list as it was and reports the server's message in [errors].
 */
class NotificationsViewModel(private val api: ApiClient, private val session: Session) : ViewModel() {
    val loading = MutableLiveData(false)
    val errors = MutableLiveData<ErrorMessage?>()
    /**
     * Stays true from refresh() until both lists have been handled, and its setter is private.
     */
    var refreshing = false
        private set
    /**
     * One LiveData per enum constant, built once, so getValue in getNotifications never fails.
     */
    private val notifications = NotificationType.values().associateWith { MutableLiveData<List<Notification>>() }

    fun getNotifications(type: NotificationType): LiveData<List<Notification>> = notifications.getValue(type)

    fun refresh() {
        refreshing = true
        loading.value = true
        errors.value = null
        viewModelScope.launch {
            // Both loads run one after the other in the same coroutine. A failed general load
            // still lets the child's load run, and a second error replaces the first.
            load(NotificationType.GENERAL, "/notifications")
            // A null id and 0 both count as no selected child.
            val kidId = session.selectedKidId.value ?: 0L
            // Without a selected child there is nothing about "my child" to ask for.
            if (kidId == 0L) notifications.getValue(NotificationType.MY_CHILD).value = emptyList()
            else load(NotificationType.MY_CHILD, "/kids/$kidId/notifications")
            refreshing = false
            loading.value = false
        }
    }

    /**
     * Only ApiException is caught here; the list is set only after a successful request.
     */
    private suspend fun load(type: NotificationType, path: String) {
        try {
            val data = api.get(path).getJSONArray("data")
            // Keeps the server's order: element i of data becomes entry i.
            notifications.getValue(type).value = (0 until data.length()).map { parse(data.getJSONObject(it)) }
        } catch (e: ApiException) {
            errors.value = ErrorMessage(e.message ?: "", null, null)
        }
    }

    private fun parse(json: JSONObject): Notification {
        val ids = NotificationIds(id = json.getLong("id"), kidId = json.getLong("kidId"))
        val title = json.getString("title")
        // optString gives an empty string for a missing body, and ifEmpty turns that into null.
        val body = json.optString("body").ifEmpty { null }
        // Any type other than task or event becomes an Alert.
        val content = when (json.getString("type")) {
            "task" -> Task(ids, title, body)
            "event" -> Event(ids, title, body)
            else -> Alert(NotificationMessage(ids, title, body))
        }
        // The entry's kidId is taken from the parsed ids, so 0 marks a general entry.
        return Notification(ids.kidId, json.getString("date"), content)
    }

    /** Creates the view model with the API client and the session. */
    class Factory(private val api: ApiClient, private val session: Session) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because the factory always builds a NotificationsViewModel,
         * whatever class is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = NotificationsViewModel(api, session) as T
    }
}
