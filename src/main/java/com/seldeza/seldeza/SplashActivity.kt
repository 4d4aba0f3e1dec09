/*
 * Reads the injected session once and moves to the tabs for a signed-in parent or to the sign-in
 * screen otherwise.
 */
package com.seldeza.seldeza

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.seldeza.seldeza.user.LoginActivity
import d.a.a.j0.Session
import dagger.android.AndroidInjection
import javax.inject.Inject

/** The launcher: opens the tabs for a signed-in parent, else the sign-in screen. */
class SplashActivity : AppCompatActivity() {
    @Inject
    lateinit var session: Session

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to come before session is read, since reading the lateinit session before
        // it is set throws.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        val next = if (session.isSignedIn) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        // Finishing here means back from the next screen does not return to this one.
        finish()
    }
}
