/*
 * A LinearLayout that inflates view_all_press_station_bg into itself when it is constructed and
 * lays the inflated children out vertically.
 */
package de.miremex.android.main.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import de.miremex.android.R

class AllPressBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_all_press_station_bg, this, true)
        orientation = VERTICAL
    }
}
