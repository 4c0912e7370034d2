/*
 * A fixed-height, horizontally centred row for an ad, where showAd leaves the given view as its
 * only child.
 */
package de.miremex.android.main.radio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R

class StationAdItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelOffset(R.dimen.height_ad_view)
        )
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    fun showAd(view: View) {
        removeAllViews()
        // A view that still has a parent cannot be added elsewhere, so it is detached first; the
        // cast assumes that parent is a ViewGroup.
        if (view.parent != null) (view.parent as ViewGroup).removeView(view)
        addView(view)
    }
}
