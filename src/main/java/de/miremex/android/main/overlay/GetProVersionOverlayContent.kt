/*
 * Shows the pro-version offer with a headline that depends on why it was opened. The layout is
 * inflated at construction, and bind then sets the title from the reason's string resource.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import de.miremex.android.R

class GetProVersionOverlayContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each reason maps to exactly one string resource for the headline. The master fragment passes
     * it in from a ShowGetProOverlay event.
     */
    enum class Reason(val titleResource: Int) {
        AdNewSound(R.string.in_app_get_bro_add_sound),
        AdNewStation(R.string.in_app_get_bro_add_station),
        SearchForTunes(R.string.in_app_get_bro_search_tunes),
        LoadMoreStations(R.string.in_app_get_bro_load_station)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_overlay_get_pro, this, true)
    }

    fun bind(reason: Reason) {
        findViewById<TextView>(R.id.tvReasonTitle).text = context.getString(reason.titleResource)
    }
}
