/*
 * Shows a horizontal row of buttons that link to other apps. Each click posts an OpenExternalUrl
 * event on the default EventBus, carrying a link read from string resources, so the link is opened
 * by whichever subscriber receives that event. After the listeners are wired, exactly one button
 * is hidden, chosen by the theme checks.
 */
package de.miremex.android.main.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import de.miremex.android.R
import de.miremex.android.main.events.OpenExternalUrl
import de.miremex.android.main.hide
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.main.theme.isMireMex
import de.miremex.android.main.theme.isYoPress
import org.greenrobot.eventbus.EventBus

class OtherAppsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Attaching to this view lets the findViewById calls below find the inflated buttons right
        // away.
        LayoutInflater.from(context).inflate(R.layout.view_other_apps, this, true)
        orientation = HORIZONTAL

        findViewById<AppCompatButton>(R.id.loadAllPress).setOnClickListener {
            // The link string is read when the button is clicked, not at construction.
            EventBus.getDefault().post(OpenExternalUrl(context.getString(R.string.app_link_all)))
        }
        findViewById<AppCompatButton>(R.id.loadYoPress).setOnClickListener {
            EventBus.getDefault().post(OpenExternalUrl(context.getString(R.string.app_link_yo)))
        }
        findViewById<AppCompatButton>(R.id.loadDrumPress).setOnClickListener {
            EventBus.getDefault().post(OpenExternalUrl(context.getString(R.string.app_link_db)))
        }
        findViewById<AppCompatButton>(R.id.btnLoadMireMex).setOnClickListener {
            EventBus.getDefault().post(OpenExternalUrl(context.getString(R.string.app_link_jah)))
        }

        // Hide the current App
        when {
            // Only the first matching check applies, and the drum-press button is hidden whenever
            // no check matches.
            isAllPress() -> findViewById<AppCompatButton>(R.id.loadAllPress).hide()
            isMireMex() -> findViewById<AppCompatButton>(R.id.btnLoadMireMex).hide()
            isYoPress() -> findViewById<AppCompatButton>(R.id.loadYoPress).hide()
            else -> findViewById<AppCompatButton>(R.id.loadDrumPress).hide()
        }
    }

}
