package d.a.a

import android.content.Context
import com.seldeza.seldeza.AppLifecycleObserver

/** Provides the app-wide objects that are not data. */
class AppModule {
    fun appLifecycleObserver(context: Context): AppLifecycleObserver = AppLifecycleObserver(context)
}
