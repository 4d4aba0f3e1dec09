package com.common.ui.util

import android.app.Activity
import com.seldeza.seldeza.R

/** Gives an activity the app's theme; called before super.onCreate so its views inflate with it. */
fun applyTheme(activity: Activity) {
    activity.setTheme(R.style.AppTheme)
}
