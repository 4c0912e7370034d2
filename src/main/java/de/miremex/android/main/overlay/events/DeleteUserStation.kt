/*
 * Data-class overlay event carrying the target UserStation, with a fixed title resource.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.R
import de.miremex.android.service.radio.model.UserStation

data class DeleteUserStation(
    val station: UserStation
) : OverlayEvent(R.string.overlay_delete_station_headline)
