package app.common.core.insights

import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.seldeza.seldeza.data.model.Topic
import com.seldeza.seldeza.insights.TopicDetailsFragment

/** Leaves a topic's details when newly loaded topics no longer hold it. */
class ProficiencyObserver(private val fragment: TopicDetailsFragment) : Observer<List<Topic>> {
    override fun onChanged(topics: List<Topic>) {
        if (topics.isNotEmpty() && topics.none { it.topic.id == fragment.args.topicId }) fragment.findNavController().navigateUp()
    }
}
