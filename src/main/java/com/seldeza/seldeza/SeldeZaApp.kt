/*
 * Application entry point that builds the dependency graph, installs an injector that dispatches
 * for six activity classes, registers the foreground/background observer with the process
 * lifecycle, and creates two notification channels. Both lateinit fields are set only in onCreate,
 * so androidInjector must not be called before it finishes.
 */
package com.seldeza.seldeza

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.seldeza.seldeza.user.EditKidAccountActivity
import com.seldeza.seldeza.user.LinkKidActivity
import com.seldeza.seldeza.user.LoginActivity
import com.seldeza.seldeza.user.QrScanActivity
import d.a.a.AppModule
import d.a.a.DaggerAppComponent
import d.a.a.j0.DataModule
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.DispatchingAndroidInjector_Factory
import dagger.android.HasAndroidInjector
import dagger.internal.DaggerCollections
import dagger.internal.Preconditions
import java.util.Collections
import javax.inject.Provider

class SeldeZaApp : Application(), HasAndroidInjector {
    /**
     * androidInjector returns this field, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var injector: DispatchingAndroidInjector<Any>
    lateinit var appLifecycleObserver: AppLifecycleObserver

    override fun androidInjector(): AndroidInjector<Any> {
        return injector
    }

    override fun onCreate() {
        super.onCreate()

        val appContext = applicationContext
        // Each check throws if its argument is null, so the component is never built with a null
        // application or context.
        Preconditions.checkBuilderRequirement(this, Application::class.java)
        Preconditions.checkBuilderRequirement(appContext, Context::class.java)
        val appComponent = DaggerAppComponent(AppModule(), DataModule(), this, appContext, null)

        // activity injector factories keyed by activity class
        val injectorFactories =
            DaggerCollections.newLinkedHashMapWithExpectedSize<Class<*>, Provider<AndroidInjector.Factory<*>>>(6)
        // There is one entry per injectable activity, and the dispatching injector fails for any
        // activity that has no factory here.
        injectorFactories[MainActivity::class.java] = appComponent.mainActivityInjectorFactoryProvider
        injectorFactories[LinkKidActivity::class.java] = appComponent.linkKidActivityInjectorFactoryProvider
        injectorFactories[EditKidAccountActivity::class.java] = appComponent.editKidAccountActivityInjectorFactoryProvider
        injectorFactories[LoginActivity::class.java] = appComponent.loginActivityInjectorFactoryProvider
        injectorFactories[QrScanActivity::class.java] = appComponent.qrScanActivityInjectorFactoryProvider
        injectorFactories[SplashActivity::class.java] = appComponent.splashActivityInjectorFactoryProvider
        // The map is wrapped read-only; with six entries, the emptyMap branch is never taken here.
        val classKeyedFactories: Map<Class<*>, Provider<AndroidInjector.Factory<*>>> =
            if (injectorFactories.size != 0) Collections.unmodifiableMap(injectorFactories) else Collections.emptyMap()
        // No factories are keyed by class name, so every lookup goes through the class-keyed map.
        val stringKeyedFactories: Map<String, Provider<AndroidInjector.Factory<*>>> = Collections.emptyMap()
        injector = DispatchingAndroidInjector_Factory.newInstance(classKeyedFactories, stringKeyedFactories)
        // The observer is kept in a field, so the app keeps a reference to the same instance that
        // the process lifecycle holds.
        appLifecycleObserver = appComponent.appLifecycleObserverProvider.get()

        // The process lifecycle emits ON_START when the app's first activity starts and ON_STOP a
        // short time after the last one stops, so the broadcasts follow the whole app rather than
        // one screen.
        ProcessLifecycleOwner.get().lifecycle
            .addObserver(appLifecycleObserver)

        val syllabusChannelName = getString(R.string.notification_channel_name_syllabus)
        val syllabusChannelId = getString(R.string.notification_channel_id_syllabus)
        val weeklySummaryChannelName = getString(R.string.notification_channel_name_weekly_summary)
        val weeklySummaryChannelId = getString(R.string.notification_channel_id_weekly_summary)

        // Channel IDs and names come from string resources, and both channels use default
        // importance; changing an ID makes a new channel rather than renaming the old one.
        val syllabusNotificationChannel = NotificationChannel(syllabusChannelId, syllabusChannelName, NotificationManager.IMPORTANCE_DEFAULT)
        syllabusNotificationChannel.description = getString(R.string.notification_channel_description_syllabus)

        val weeklySummaryNotificationChannel = NotificationChannel(weeklySummaryChannelId, weeklySummaryChannelName, NotificationManager.IMPORTANCE_DEFAULT)
        weeklySummaryNotificationChannel.description = getString(R.string.notification_channel_description_weekly_summary)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists updates its name and description, so running
        // this on every launch does not make duplicates.
        notificationManager.createNotificationChannel(syllabusNotificationChannel)
        notificationManager.createNotificationChannel(weeklySummaryNotificationChannel)
    }
}
