/*
 * Offers to rate the app now or to stop being asked. Both buttons store the value 43 in the user's
 * lastRateDialogShownForVersion and post CloseOverlay. Rate now also posts an OpenExternalUrl
 * event with the store rating address, and whoever handles that event opens it.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import de.miremex.android.R
import de.miremex.android.main.events.OpenExternalUrl
import de.miremex.android.main.overlay.events.CloseOverlay
import de.miremex.android.service.Data

import org.greenrobot.eventbus.EventBus

class RateUsOverlayContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_content_rate_us, this, true)
        findViewById<TextView>(R.id.btnRateNow).setOnClickListener { dontShowRateDialogForThisVersionAgain(true) }
        findViewById<TextView>(R.id.btnDontShowAgain).setOnClickListener { dontShowRateDialogForThisVersionAgain() }
    }

    /**
     * openRateUrl defaults to false, so only the rate-now button passes true and triggers the URL
     * event.
     */
    private fun dontShowRateDialogForThisVersionAgain(openRateUrl: Boolean = false) {
        Data.user.lastRateDialogShownForVersion = 43
        // The close request is posted before the URL request, so subscribers receive CloseOverlay
        // first.
        EventBus.getDefault().post(CloseOverlay())
        // The package name is passed as the format argument of the rate-URL string resource to
        // build the full address.
        if (openRateUrl) EventBus.getDefault().post(
            OpenExternalUrl(
                context.getString(
                    R.string.google_play_rate_url,
                    "de.allpress.android"
                )
            )
        )
    }
}
