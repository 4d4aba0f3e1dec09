package app.shared.core.activities

import android.os.Bundle
import androidx.navigation.NavArgs

/** The activity detail destination's arguments: the tapped day (epoch day) and its attempt counts. */
data class ActivityDetailFragmentArgs(val date: Int, val totalAttempts: Int, val numCorrect: Int) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            ActivityDetailFragmentArgs(bundle.getInt("date"), bundle.getInt("totalAttempts"), bundle.getInt("numCorrect"))
    }
}
