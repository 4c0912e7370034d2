package de.miremex.android.main.sounds.grid

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.ViewConfiguration

import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.main.L

/**
 * [RecyclerView] that intercepts a gesture once it has moved horizontally beyond the touch slop
 * and consumes all touch events it receives.
 */
class GridRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var onDownEvent: MotionEvent? = null
    private var isScrolling: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {

        if (ev.action == ACTION_DOWN) {
            // A copy, since the framework reuses the event object for later events.
            onDownEvent = MotionEvent.obtain(ev)
            L.d("CLICK CLICK DOWN")
        }

        when (ev.actionMasked) {
            ACTION_MOVE -> {
                // Once one move has passed the slop, every later move is claimed until up or
                // cancel.
                if (isScrolling) {
                    L.d("CLICK CLICK MOVE stop scrolling")
                    return true
                }

                // Only horizontal travel counts, and both x values are cut to whole pixels first,
                // so a down at 100.7 and a move at 112.2 give 12.
                val dif =
                    Math.abs(ev.x.toInt() - onDownEvent!!.x.toInt())

                // Travel equal to the slop still leaves the event to the children.
                if (dif <= touchSlop) {
                    L.d("CLICK CLICK waiting $dif, $touchSlop")

                    return false
                }

                L.d("CLICK CLICK MOVE start scrolling")
                isScrolling = true
                return true


            }
            // Clearing the flag lets the next gesture start unclaimed.
            ACTION_CANCEL, ACTION_UP -> {
                isScrolling = false
                return false
            }
            else -> return false
        }

    }


    override fun onTouchEvent(e: MotionEvent): Boolean {
        L.d("CLICK CLICK recyler onTouc")
        // Once a move is claimed, up and cancel come here instead of onInterceptTouchEvent.
        if (e.actionMasked == ACTION_UP || e.actionMasked == ACTION_CANCEL) isScrolling = false

        // Super is not called, so RecyclerView's own touch handling never runs here.
        return true
    }


}
