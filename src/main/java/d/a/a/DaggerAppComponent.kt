/*
 * Properties are set up from top to bottom, so each one can use only the ones declared above it:
 * the API client comes first, then the session that wraps it, then the kid selection and the
 * factories that read the session. The database, the activity view model factory and the insights
 * repository are lazy, so building the graph does not open the database. Each activity gets its
 * objects from an injector factory that sets fields on the instance it is given.
 */
package d.a.a

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.ViewModel
import app.core.shared.auth.AuthViewModel
import app.mobile.core.home.HomeViewModel
import app.shared.core.activities.ActivityViewModel
import base.app.core.di.ViewModelFactory
import base.app.core.user.EditKidViewModel
import base.app.core.user.KidLinkViewModel
import base.app.core.user.KidSelection
import com.app.core.user.QrScanViewModel
import com.seldeza.seldeza.AppLifecycleObserver
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.SplashActivity
import d.a.a.c.ScreenTracker
import com.seldeza.seldeza.insights.SkillDetailsViewModel
import com.seldeza.seldeza.user.EditKidAccountActivity
import com.seldeza.seldeza.user.LinkKidActivity
import com.seldeza.seldeza.user.LoginActivity
import com.seldeza.seldeza.user.QrScanActivity
import d.a.a.a.InsightsRepository
import d.a.a.a.InsightsViewModel
import d.a.a.c.ActivitiesViewModel
import d.a.a.j0.DataModule
import dagger.android.AndroidInjector
import javax.inject.Provider

/**
 * The app's dependency graph, written by hand in the shape SeldeZaApp calls (no annotation
 * processor runs): it builds the API client, session, database, view model factories and the
 * fragment factory once, and injects them into the six activities registered in SeldeZaApp.
 * The last constructor parameter is unused.
 */
class DaggerAppComponent(
    appModule: AppModule,
    dataModule: DataModule,
    val application: Application,
    val context: Context,
    @Suppress("UNUSED_PARAMETER") unused: Any?
) {
    /**
     * Built before the session because Session's init gives this client a token source. After
     * that, each request reads the token stored in preferences.
     */
    val apiClient = dataModule.apiClient(context)
    val session = dataModule.session(context, apiClient)
    /**
     * Room is built only on the first read. Both readers here, activityViewModelFactory and
     * insightsRepository, are lazy too, so the database stays closed until one of them is used.
     */
    val database by lazy { dataModule.database(context) }
    val kidSelection = KidSelection(session)

    /**
     * Each get() goes through AppModule, so each call builds a new AppLifecycleObserver.
     */
    val appLifecycleObserverProvider: Provider<AppLifecycleObserver> = Provider { appModule.appLifecycleObserver(context) }

    /** Creates the account and sign-in view models. */
    val viewModelFactory = ViewModelFactory(
        mapOf<Class<out ViewModel>, () -> ViewModel>(
            QrScanViewModel::class.java to { QrScanViewModel(apiClient) },
            // account
            KidLinkViewModel::class.java to { KidLinkViewModel(context, apiClient, session, kidSelection) },
            EditKidViewModel::class.java to { EditKidViewModel(context, apiClient) },
            // sign-in
            AuthViewModel::class.java to { AuthViewModel(context, session, apiClient) },
        )
    )

    // home
    val homeViewModelFactory = HomeViewModel.ViewModelFactory()

    // activities
    val activitiesViewModelFactory = ActivitiesViewModel.Factory(apiClient, session)
    val activityViewModelFactory by lazy { ActivityViewModel.Factory(apiClient, session, database) }

    // insights
    val screenTracker = ScreenTracker()
    val insightsRepository by lazy { InsightsRepository(apiClient, database) }
    /**
     * This factory and the insights factory get the same ScreenTracker. ActivitiesViewModel builds
     * its own tracker instead.
     */
    val skillDetailsViewModelFactory = SkillDetailsViewModel.ViewModelFactory({ insightsRepository }, session, screenTracker, context)
    /**
     * The lambda puts off reading insightsRepository until InsightsViewModel's factory calls it in
     * create. Both factories read the same lazy property, so they share one repository.
     */
    val insightsViewModelFactory = InsightsViewModel.ViewModelFactory({ insightsRepository }, screenTracker, context)

    // notifications
    val notificationsViewModelFactory = app.core.base.notifications.NotificationsViewModel.Factory(apiClient, session)
    val pushTokenRegistration = com.seldeza.seldeza.notifications.PushTokenRegistration(context, apiClient, session)

    /**
     * The component is passed in while it is still being constructed. Any property that
     * AppFragmentFactory reads in its constructor must be declared above this line, because the
     * properties below are still null at that point.
     */
    val fragmentFactory: FragmentFactory = AppFragmentFactory(this)

    /**
     * Each block runs on the activity being injected and copies the component's shared objects
     * into its fields. Only MainActivity gets the session, the kid selection and the fragment
     * factory together.
     */
    val mainActivityInjectorFactoryProvider = injectorFactory<MainActivity> {
        it.fragmentFactory = fragmentFactory
        it.session = session
        it.kidSelection = kidSelection
    }
    val linkKidActivityInjectorFactoryProvider = injectorFactory<LinkKidActivity> { it.viewModelFactory = viewModelFactory }
    val editKidAccountActivityInjectorFactoryProvider = injectorFactory<EditKidAccountActivity> { it.viewModelFactory = viewModelFactory }
    val loginActivityInjectorFactoryProvider = injectorFactory<LoginActivity> {
        it.viewModelFactory = viewModelFactory
        it.fragmentFactory = fragmentFactory
    }
    val qrScanActivityInjectorFactoryProvider = injectorFactory<QrScanActivity> { it.viewModelFactory = viewModelFactory }
    val splashActivityInjectorFactoryProvider = injectorFactory<SplashActivity> { it.session = session }

    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any> injectorFactory(crossinline inject: (T) -> Unit): Provider<AndroidInjector.Factory<*>> {
        // The factory ignores the argument to create and returns a new injector whose inject runs
        // the block on the instance it receives. crossinline is required because the block is
        // called from inside this nested lambda.
        val factory = AndroidInjector.Factory<T> { _ -> AndroidInjector<T> { instance -> inject(instance) } }
        // Every get() returns the same factory object.
        return Provider { factory }
    }
}
