package app.core.shared.ui

/** An error to show: what went wrong, what the user can do, and an optional action. */
data class ErrorMessage(val description: String, val recovery: String?, val action: (() -> Unit)?)
