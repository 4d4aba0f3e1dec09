package com.seldeza.seldeza.insights

import android.os.Bundle
import androidx.navigation.NavArgs

/** TopicsFragment's argument: the topic opened from the topics list. */
data class TopicsNavArgs(val topicId: Long) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = TopicsNavArgs(bundle.getLong("topicId"))
    }
}
