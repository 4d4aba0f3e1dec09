/*
 * Offers only a left swipe, with no dragging, and only on rows where the listener allows it. As a
 * row slides, a rectangle in the unlink colour fills the gap it uncovers, and the finished swipe
 * is handed to the listener.
 */
package base.app.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.seldeza.seldeza.R

/**
 * Lets rows be swiped to the left where the listener allows it, drawing the unlink colour behind
 * the row as it moves; what a swipe does is up to the listener.
 */
class SwipeCallback(context: Context, private val listener: Listener) : ItemTouchHelper.Callback() {
    private val background = Paint().apply { color = ContextCompat.getColor(context, R.color.colorUnlinkSwipe) }

    interface Listener {
        fun isSwipeEnabled(position: Int): Boolean
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (listener.isSwipeEnabled(viewHolder.adapterPosition)) makeMovementFlags(0, ItemTouchHelper.LEFT) else 0

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = listener.onSwiped(viewHolder, direction)

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val row = viewHolder.itemView
        // dX is negative when swiping left, so the rectangle runs from right + dX to right; for
        // example, dX = -120 on a row ending at 1080 fills 960 to 1080.
        c.drawRect(row.right + dX, row.top.toFloat(), row.right.toFloat(), row.bottom.toFloat(), background)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
