package app.client.core.login

import android.os.Bundle
import androidx.navigation.NavArgs

/** ChooseRelationshipFragment's arguments in the sign-in graph (what Safe Args would generate). */
data class ChooseRelationshipFragmentArgs(val hasRelationships: Boolean = false) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ChooseRelationshipFragmentArgs(bundle.getBoolean("hasRelationships", false))
    }
}
