package app.client.core.model

/** A country of the selector: its ISO code and its name in the user's language. */
data class Country(val code: String, val name: String)
