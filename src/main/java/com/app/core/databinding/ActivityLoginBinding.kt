package com.app.core.databinding

import android.view.View
import com.seldeza.seldeza.util.LayoutBinding

/** Binding of activity_login: the sign-in graph's host, with no variables. */
class ActivityLoginBinding(root: View) : LayoutBinding(root, 0) {
    override fun bind() {}
}
