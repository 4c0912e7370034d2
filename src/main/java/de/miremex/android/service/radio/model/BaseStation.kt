/*
 * The shared contract for stations: an id, a display name, a stream URL, a settable current title
 * and an optional icon.
 */
package de.miremex.android.service.radio.model

abstract class BaseStation {
    abstract val stationId: String
    abstract val stationName: String
    abstract fun getStreamUrl(): String
    abstract fun getCurrentTitle(): String?
    abstract fun setCurrentTitle(newTitle: String?)

    abstract fun getStationIcon(): String?
}
