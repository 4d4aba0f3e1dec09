package base.app.core.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Creates every view model of the account and sign-in screens from the creators the component hands it. */
class ViewModelFactory(private val creators: Map<Class<out ViewModel>, () -> ViewModel>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        (creators[modelClass] ?: throw IllegalArgumentException("Unknown view model $modelClass"))() as T
}
