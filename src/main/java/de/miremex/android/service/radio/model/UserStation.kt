/*
 * A station that returns its constructor's id, name and stream URL, with a settable current title
 * and no icon.
 */
package de.miremex.android.service.radio.model

data class UserStation(
        val id: String,
        val name: String,
        val streamUrlString: String
) : BaseStation() {
    override val stationId: String get() {
        return id
    }

    override val stationName: String get() {
        return name
    }

    override fun getStreamUrl(): String {
        return streamUrlString
    }

    /**
     * Because it is declared outside the constructor, the title is left out of equals, hashCode
     * and copy; it starts as null.
     */
    private var currentTitle: String? = null

    override fun getCurrentTitle(): String? {
        return currentTitle
    }

    override fun setCurrentTitle(newTitle: String?) {
        currentTitle = newTitle
    }

    override fun getStationIcon(): String? {
        return null
    }
}
