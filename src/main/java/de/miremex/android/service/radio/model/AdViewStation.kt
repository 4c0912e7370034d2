/*
 * A placeholder station that ignores its constructor values: stream URL, title, name and id all
 * return the fixed string "AdViewStation", and it has no icon.
 */
package de.miremex.android.service.radio.model

data class AdViewStation(
        val id: String = "",
        val name: String = "",
        val streamUrlString: String = ""
) : BaseStation() {
    override fun getStreamUrl(): String {
        return "AdViewStation"
    }

    override fun getCurrentTitle(): String? {
        return "AdViewStation"
    }

    /**
     * Discards the new title, so getCurrentTitle keeps returning the fixed string.
     */
    override fun setCurrentTitle(newTitle: String?) {
    }

    override val stationName: String get() {
        return "AdViewStation"
    }

    override fun getStationIcon(): String? {
        return null
    }

    override val stationId: String get() {
        return "AdViewStation"
    }
}
