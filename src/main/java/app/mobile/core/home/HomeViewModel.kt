package app.mobile.core.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * State of the home page: [loading] follows the web page's start and finish, and [refreshing]
 * shows it on the pull-to-refresh indicator.
 */
class HomeViewModel : ViewModel() {
    val loading = MutableLiveData(false)
    val refreshing: LiveData<Boolean> = loading

    /** Creates the home view model, which needs nothing from the app. */
    class ViewModelFactory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel() as T
    }
}
