package com.app.core.user

import android.app.AlertDialog
import android.content.Intent
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.lifecycle.Observer
import app.core.shared.auth.AuthViewModel
import com.seldeza.seldeza.MainActivity
import com.seldeza.seldeza.R
import com.seldeza.seldeza.user.LoginActivity

/** Shows the screen the sign-in process names next; MAIN ends the sign-in in MainActivity. */
class LoginProcessIdObserver(private val activity: LoginActivity) : Observer<Int?> {
    override fun onChanged(processId: Int?) {
        val navController = activity.findNavController(R.id.nav_fragment)
        // Sign-in and the steps before the next one are left behind: back does not return to them.
        val leaveSignIn = NavOptions.Builder().setPopUpTo(R.id.authFragment, true).build()
        when (processId) {
            AuthViewModel.CHOOSE_RELATIONSHIP -> navController.navigate(R.id.chooseRelationshipFragment, null, leaveSignIn)
            AuthViewModel.LINK_KID -> navController.navigate(R.id.linkKidFragment)
            AuthViewModel.REGISTER_PHONE -> navController.navigate(R.id.registerPhoneNumberFragment, null, leaveSignIn)
            AuthViewModel.SIGN_UP -> navController.navigate(R.id.signUpFragment)
            AuthViewModel.PLAN_SELECTION -> navController.navigate(R.id.planSelectionFragment, null, leaveSignIn)
            AuthViewModel.MAIN -> finishIntoMain(activity)
        }
    }
}

/** Shows the process's own errors, given as string ids. */
class LoginErrorMessageIdObserver(private val activity: LoginActivity) : Observer<Int?> {
    override fun onChanged(errorMessageId: Int?) {
        if (errorMessageId == null) return
        AlertDialog.Builder(activity)
            .setMessage(errorMessageId)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

/** Ends the sign-in flow: MainActivity becomes the only screen. */
fun finishIntoMain(activity: android.app.Activity) {
    activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    activity.finish()
}
