package d.a.a.a

import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.seldeza.seldeza.insights.Once
import com.seldeza.seldeza.insights.SkillDetailsFragment

/** Goes where the skill details screen is sent (the homework form). */
class NavigateObserver(private val fragment: SkillDetailsFragment) : Observer<Once<Int>> {
    override fun onChanged(destination: Once<Int>?) {
        destination?.take()?.let { fragment.findNavController().navigate(it) }
    }
}

/** Shows the skill details screen's messages. */
class MessageObserver(private val fragment: SkillDetailsFragment) : Observer<Once<String>> {
    override fun onChanged(message: Once<String>?) {
        message?.take()?.let { Toast.makeText(fragment.requireContext(), it, Toast.LENGTH_LONG).show() }
    }
}
