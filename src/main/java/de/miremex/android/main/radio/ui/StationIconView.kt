/*
 * Shows a station's icon, loaded with Picasso, over a background chosen by theme, with a fallback
 * icon for stations that have none. bind cancels any pending load, clears the previous image,
 * shows the fallback and the background, and starts a new load only when getStationIcon() returns
 * a value.
 */
package de.miremex.android.main.radio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView

import com.squareup.picasso.Picasso

import de.miremex.android.R
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.main.ui.AllPressBackgroundView
import de.miremex.android.main.ui.RastafariBackgroundView
import de.miremex.android.service.radio.model.BaseStation

class StationIconView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_station_icon, this, true)
    }

    fun bind(station: BaseStation) {
        // A request still loading for the previous station must not fill this view later.
        Picasso.get().cancelRequest(findViewById<ImageView>(R.id.ivStationIcon))
        // Clearing keeps the previous station's image from showing while the new one loads or when
        // the new station has no icon.
        findViewById<ImageView>(R.id.ivStationIcon).setImageDrawable(null)
        show(findViewById<ImageView>(R.id.ivStationFallbackIcon))
        // isAllPress() decides which of the two background views this call makes visible.
        if (isAllPress()) {
            show(findViewById<AllPressBackgroundView>(R.id.allBackground))
        } else {
            show(findViewById<RastafariBackgroundView>(R.id.stationRastaBackground))
        }
        // The fallback is hidden before the load starts; a null icon leaves it visible and the
        // icon view empty.
        station.getStationIcon()?.let {
            hide(findViewById<ImageView>(R.id.ivStationFallbackIcon))
            Picasso
                .get()
                .load(it)
                .into(findViewById<ImageView>(R.id.ivStationIcon))
        }
    }
}
