/*
 * A function object that the auth pager calls to run one of two actions for the fragment, chosen
 * by index.
 */
package com.seldeza.seldeza.user

import android.content.Intent
import base.common.view.util.openMail

// 0 opens the country selector, 1 opens the contact page
class AuthFragmentAction (private val index: Int, private val fragment: AuthFragment) : () -> Unit {
    override fun invoke() {
        // Any index other than 0 or 1 does nothing.
        when (index) {
            0 -> {
                val activity = fragment.requireActivity()
                val applicationContext = activity.applicationContext
                val intent = Intent(applicationContext, CountrySelectorActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Started through the fragment, so the result is delivered to
                // AuthFragment.onActivityResult with the matching request code.
                fragment.startActivityForResult(intent, AuthFragment.countrySelectorRequestCode)
            }
            1 -> openMail(fragment.requireActivity(), "https://products.example/contact/")
        }
    }
}
