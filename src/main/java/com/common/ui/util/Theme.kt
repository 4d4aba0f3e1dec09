package com.common.ui.util

import android.app.Activity
import com.seldeza.seldeza.R

/** Applies the app's theme; called before super.onCreate. */
fun applyTheme(activity: Activity) {
    activity.setTheme(R.style.AppTheme)
}
