package com.seldeza.seldeza

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentFactory
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import app.common.core.NavigationCallbacks
import app.core.base.ActivityListener
import app.mobile.core.HomeHostListener
import base.app.core.user.KidSelection
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seldeza.seldeza.user.LinkKidActivity
import com.seldeza.seldeza.user.LoginActivity
import d.a.a.NavigationListener
import d.a.a.j0.Session
import dagger.android.AndroidInjection
import javax.inject.Inject

/**
 * Hosts the Home, Activities, Insights and Notifications tabs for the selected child, and opens
 * the list of linked children, whose selection becomes the child the tabs show.
 */
class MainActivity : AppCompatActivity(), HomeHostListener, NavigationListener, NavigationCallbacks, ActivityListener {
    @Inject
    lateinit var fragmentFactory: FragmentFactory
    @Inject
    lateinit var session: Session
    @Inject
    lateinit var kidSelection: KidSelection
    lateinit var navController: NavController
    private lateinit var tabs: BottomNavigationView

    /** The selected tab's screen opens anew for another child; the home page is every child's and stays. */
    private val onKidSelected = { _: Long ->
        if (tabs.selectedItemId != R.id.homeFragment) navController.navigate(tabs.selectedItemId, null, NavOptions.Builder().setPopUpTo(tabs.selectedItemId, true).build())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        // Set before super.onCreate, which recreates saved fragments through this factory.
        supportFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navController = (supportFragmentManager.findFragmentById(R.id.main_nav_fragment) as NavHostFragment).navController
        tabs = findViewById(R.id.tabs)
        tabs.setOnItemSelectedListener { item ->
            // Home goes back to the HomeFragment on the back stack, which lives as long as this activity.
            val start = navController.graph.startDestination
            if (item.itemId == start) navController.popBackStack(start, false)
            else navController.navigate(item.itemId, null, NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(start, false).build())
            true
        }
        navController.addOnDestinationChangedListener { _, destination, _ -> tabs.menu.findItem(destination.id)?.isChecked = true }
        tabs.setOnItemReselectedListener { item -> if (item.itemId == R.id.homeFragment) onHomeTabClicked() }
        findViewById<android.view.View>(R.id.kids_button).setOnClickListener { openLinkedKids() }
        kidSelection.listener = onKidSelected
        com.seldeza.seldeza.notifications.PushNotificationReceiver.attach(this)
    }

    /** A tapped push notification brings this activity back: its entry shows on the Notifications tab. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        com.seldeza.seldeza.notifications.PushNotificationReceiver.open(this, intent)
    }

    override fun onDestroy() {
        // A new MainActivity of a cleared task may have set its own listener already.
        if (kidSelection.listener === onKidSelected) kidSelection.listener = null
        super.onDestroy()
    }

    fun openLinkedKids() {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, LinkKidActivity::class.java), LINKED_KIDS_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // The add-child row goes on to the sign-in flow's link step.
        if (requestCode == LINKED_KIDS_REQUEST && resultCode == Activity.RESULT_OK && data?.getBooleanExtra(LinkKidActivity.ADD_CHILD, false) == true) {
            startActivity(Intent(this, LoginActivity::class.java).apply {
                if (data.hasExtra(LinkKidActivity.RELATIONSHIP_TYPE)) {
                    putExtra(LinkKidActivity.RELATIONSHIP_TYPE, data.getByteExtra(LinkKidActivity.RELATIONSHIP_TYPE, 0))
                }
            })
        }
    }

    /** A tap on the Home tab while it shows: the home page reloads. */
    override fun onHomeTabClicked() {
        if (tabs.selectedItemId != R.id.homeFragment) tabs.selectedItemId = R.id.homeFragment
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("HOME_RESELECTED"))
    }

    override fun onNavigateUp(): Boolean {
        if (!navController.navigateUp()) onBackPressed()
        return true
    }

    override fun onNavigateBack() {
        onNavigateUp()
    }

    override fun navigateBack() {
        onNavigateUp()
    }

    private companion object {
        const val LINKED_KIDS_REQUEST = 7
    }
}
