package app.core.shared.ui

/** The state of a screen's request: loading, its result, its error, and whether it is done. */
data class UiState(val loading: Boolean, val result: Any?, val error: ErrorMessage?, val done: Boolean)
