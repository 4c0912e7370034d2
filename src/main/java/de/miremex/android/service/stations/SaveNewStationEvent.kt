/*
 * A data class wrapping one UserStation, so equality compares the wrapped station.
 */
package de.miremex.android.service.stations

import de.miremex.android.service.radio.model.UserStation

data class SaveNewStationEvent(val userStation: UserStation)
