/*
 * Lists the children linked to the account and lets the user pick one, edit one, add a child or
 * swipe a row to unlink it. The adapter gets three callbacks. Picking a row reports the kid and
 * relationship through kidSelection and then goes back. Editing a row opens EditKidAccountActivity
 * with ADULT_ID and KID_ID extras. Adding a child finishes with RESULT_OK and an ADD_CHILD flag.
 * An ItemTouchHelper allows swiping only on rows of view type 1 and asks for confirmation before
 * launching unlinkKid. The list, the unlink results and the unlink progress come back through
 * LiveData observers set up at the end of onCreate.
 */
package com.seldeza.seldeza.user

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import base.app.core.databinding.ActivityLinkKidBinding
import base.app.core.di.ViewModelFactory
import base.app.core.model.account.relation.RelationshipOption
import base.app.core.model.link.KidLink
import base.app.core.ui.SwipeCallback
import base.app.core.user.KidLinkViewModel
import base.app.core.user.LinkKidAdapter
import base.app.core.user.LinkKidsObserver
import base.app.core.user.unlinkKid
import base.app.core.user.UnlinkProgressObserver
import base.app.core.user.UnlinkResultObserver
import com.seldeza.seldeza.R
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.coroutines.launch

class LinkKidActivity : AppCompatActivity() {
    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    lateinit var viewModel: KidLinkViewModel
    private lateinit var adapter: LinkKidAdapter
    /**
     * While this is null, the add-child result carries no RELATIONSHIP_TYPE extra.
     */
    var selectedRelationship: RelationshipOption? = null
    private var dialog: Dialog? = null

    companion object Extras {
        val RELATIONSHIP_TYPE = "RELATIONSHIP_TYPE"
        val ADD_CHILD = "ADD_CHILD"

        /**
         * The extra keys must match the ones EditKidAccountActivity reads; a key mismatch would
         * make that screen fall back to id 0.
         */
        private fun LinkKidActivity.openEditKidAccount(kidLink: KidLink) =
            with(Intent(this, EditKidAccountActivity::class.java)) {
                putExtra("ADULT_ID", kidLink.adultId)
                putExtra("KID_ID", kidLink.kid.id)
                startActivity(this)
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
    }

    fun onBackButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // The animation is set after super.onBackPressed() so it replaces the default closing
        // transition.
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_alpha_out, R.anim.slide_out_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.WHITE

        val viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(KidLinkViewModel::class.java)
        adapter = LinkKidAdapter(
            { kidLink ->

                viewModel.kidSelection.apply {
                    // select runs only when a listener is attached, but the screen goes back
                    // either way.
                    listener?.let {
                        select(kidLink.kid.id, kidLink.relationship)
                    }
                }
                onBackPressed()
            },
            {
                openEditKidAccount(it)
            },
            {
                // Add Child
                Intent().apply {
                    putExtra(Extras.ADD_CHILD, true)
                    selectedRelationship?.let { putExtra(Extras.RELATIONSHIP_TYPE, it.type) }
                    // setResult is called before finish so the caller receives ADD_CHILD set to
                    // true.
                    setResult(Activity.RESULT_OK, this)
                    finish()

                    overridePendingTransition(
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                    )
                }

            })

        val binding = DataBindingUtil.setContentView<ActivityLinkKidBinding>(this, R.layout.activity_link_kid)
        binding.lifecycleOwner = this
        binding.listView.apply {
            adapter = this@LinkKidActivity.adapter
        }

        ItemTouchHelper(SwipeCallback(this,
        object : SwipeCallback.Listener {
            override fun isSwipeEnabled(position: Int): Boolean {
                // Only rows of view type 1 can be swiped; every other row ignores the swipe
                // gesture.
                return adapter.getItemViewType(position) == 1
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                val position = viewHolder.adapterPosition
                // If no item exists at the swiped position, no dialog is shown.
                val kidLink = adapter.getItem(position) ?: return


                AlertDialog.Builder(this@LinkKidActivity)
                        .setTitle(R.string.unlink_kid_dialog_title)
                        .setMessage(R.string.unlink_kid_dialog_message)
                        .setPositiveButton(R.string.unlink_kid_dialog_confirm_text) { _, _ ->
                            viewModel.run {
                                progressTitle.value = context.getString(R.string.unlink_kid_progress_title)
                                // The kidLink captured when the row was swiped is the one
                                // unlinked, even though the confirm tap comes later.
                                viewModelScope.launch { unlinkKid(viewModel, kidLink) }
                            }
                        }
                        .setNegativeButton(R.string.unlink_kid_dialog_cancel_text) { _, _ -> adapter.notifyItemRangeChanged(position, 1, null) }
                        .create()
                        .show()
            }

        })
        ).attachToRecyclerView(binding.listView)

        with(viewModel) {
            // Each observer gets the activity, so list updates and unlink outcomes are handled
            // against this screen.
            kidLinks.observe(this@LinkKidActivity, LinkKidsObserver(this@LinkKidActivity))

            unlinkResult.observe(this@LinkKidActivity, UnlinkResultObserver(this@LinkKidActivity))

            unlinkProgress.observe(this@LinkKidActivity, UnlinkProgressObserver(this@LinkKidActivity))
        }
    }
}
