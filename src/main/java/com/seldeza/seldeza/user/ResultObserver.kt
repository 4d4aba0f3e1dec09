package com.seldeza.seldeza.user

import androidx.lifecycle.Observer
import app.core.shared.ui.UiState

/**
 * The outcome of a save (index 0) or a delete (index 1) on EditKidAccountActivity: a saved change
 * closes the open panel and clears the entered passwords, a deleted account closes the screen.
 * Errors show through the view model's errorState.
 */
class ResultObserver(private val index: Int, private val activity: EditKidAccountActivity) : Observer<UiState> {
    override fun onChanged(state: UiState?) {
        if (state?.done != true) return
        when (index) {
            0 -> with(activity.viewModel) {
                isEditing.value = false
                isResetting.value = false
                newPassword.set("")
                confirmPassword.set("")
            }
            1 -> activity.finish()
        }
    }
}
