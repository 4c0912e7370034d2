/*
 * Shows a confirmation view for removing one user station and carries out the removal when its
 * button is pressed. The caller must call bind before the button can be pressed, because the click
 * handler reads the station that bind stores. On press, the button text changes, the station
 * leaves the shared user data, the user is saved, a sticky deletion event is posted and, after a
 * delay, a close-overlay event is posted.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.miremex.android.R
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.events.UserStationDeletedEvent
import de.miremex.android.main.overlay.events.CloseOverlay
import de.miremex.android.service.Data
import de.miremex.android.service.radio.model.UserStation

import org.greenrobot.eventbus.EventBus

class DeleteStationOverlayContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Set only by bind; if the delete button is pressed before bind, reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stationToDelete: UserStation

    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_content_delete_station, this, true)
        findViewById<Button>(R.id.btnDeleteStation).setOnClickListener { onDeleteStation() }
    }

    fun bind(stationToDelete: UserStation) {
        this.stationToDelete = stationToDelete

        findViewById<TextView>(R.id.tvStationToDelete).text = stationToDelete.name
    }

    private fun onDeleteStation() {
        findViewById<Button>(R.id.btnDeleteStation).text =context.getString(R.string.dialog_delete_button_delete_jeah_bless)

        // The station is matched by equality. If no element matches, nothing is removed, but the
        // save and both events still run because the result is not checked.
        Data.user.userStations.remove(stationToDelete)
        SharedPrefs.saveUser(context, Data.user)
        // The event is posted as sticky, so a subscriber that registers later still receives the
        // latest deletion event.
        EventBus.getDefault().postSticky(UserStationDeletedEvent())

        // Close the overlay shortly after the confirmation text is shown
        Handler(Looper.getMainLooper()).postDelayed({
            EventBus.getDefault().post(CloseOverlay())
        }, 400)
    }
}
