/*
 * Hosts the login navigation graph and, after injection, picks a starting screen from intent
 * extras when viewModel.firebaseUser holds true. Injection, theming and installing the fragment
 * factory all happen before super.onCreate, so fragments restored from saved state are built with
 * injected dependencies. The ViewModel is activity-scoped, so fragments that use
 * requireActivity().viewModels, such as PlanSelectionFragment, share its state. Setting
 * ignoreAuthChanges on the link-kid path makes a back press close the whole activity.
 */
package com.seldeza.seldeza.user

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController

import com.seldeza.seldeza.R

import com.app.core.model.profile.relationship.RelationshipType
import com.app.core.user.LoginErrorMessageIdObserver
import com.app.core.user.LoginProcessIdObserver
import app.core.shared.auth.AuthViewModel as LoginViewModel
import base.app.core.di.ViewModelFactory
import com.common.ui.util.applyTheme
import com.common.ui.util.byValue
import dagger.android.AndroidInjection

class LoginActivity : AppCompatActivity() {
    /**
     * Set by AndroidInjection.inject at the start of onCreate, before the lateinit read below.
     */
    lateinit var viewModelFactory: ViewModelFactory
    private lateinit var viewModel: LoginViewModel
    /**
     * Must be assigned by injection before onCreate installs it on supportFragmentManager.
     */
    lateinit var fragmentFactory: FragmentFactory
    private lateinit var navController: NavController
    private var dialog: Dialog? = null

    /**
     * Every finish, including the one triggered from onBackPressed, plays the fade-in and
     * slide-out-left transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_alpha_in, R.anim.slide_out_left)
    }

    override fun onBackPressed() {
        // With ignoreAuthChanges set, the activity closes instead of popping the nav back stack;
        // the transition below runs on both branches.
        if (viewModel.ignoreAuthChanges) finish()
        else super.onBackPressed()
        overridePendingTransition(R.anim.fade_alpha_in, R.anim.slide_out_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        applyTheme(this)
        // super.onCreate recreates saved fragments through this factory, and PlanSelectionFragment
        // takes a constructor argument that the default factory cannot supply, so it must be set
        // first.
        supportFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.activity_login)
        navController = findNavController(R.id.nav_fragment)
        viewModel = viewModels<LoginViewModel> { viewModelFactory }.value
        viewModel.processId.observe(this, LoginProcessIdObserver(this))
        viewModel.errorMessageId.observe(this, LoginErrorMessageIdObserver(this))
        // A missing extra gives null; the Father default applies only when the key exists but is
        // not stored as a byte.
        val relationshipType = if (intent.hasExtra(RELATIONSHIP_TYPE))
            byValue(
                intent.getByteExtra(
                    RELATIONSHIP_TYPE,
                    RelationshipType.Father.value
                )
            ) else null
        val hasRelationships: Boolean = if (intent.hasExtra(HAS_RELATIONSHIPS))
            intent.getBooleanExtra(HAS_RELATIONSHIPS, false)
        else false
        // A null or false value leaves the graph at its start destination.
        if (viewModel.firebaseUser.value == true) {
            if (relationshipType != null) {
                viewModel.ignoreAuthChanges = true
                viewModel.selectedRelationship = relationshipType
                // Popping chooseRelationshipFragment inclusively keeps back navigation from
                // returning to it.
                val navOptions = NavOptions.Builder().setPopUpTo(R.id.chooseRelationshipFragment, true).build()
                navController.navigate(R.id.linkKidFragment, null, navOptions)
            } else {
                // Removes authFragment from the back stack and forwards HAS_RELATIONSHIPS under
                // the same key it was read with.
                val navOptions = NavOptions.Builder().setPopUpTo(R.id.authFragment, true).build()
                navController.navigate(
                    R.id.chooseRelationshipFragment,
                    Bundle().apply { putBoolean(HAS_RELATIONSHIPS, hasRelationships) },
                    navOptions
                )
            }
        }
    }

    companion object {
        private const val RELATIONSHIP_TYPE = "RELATIONSHIP_TYPE"
        private const val HAS_RELATIONSHIPS = "HAS_RELATIONSHIPS"
    }
}
