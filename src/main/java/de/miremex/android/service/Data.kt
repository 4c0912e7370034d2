/*
 * Holds app-wide mutable state in one singleton: the playing station, the station lists, the user
 * and the purchase flags. Changes to the title text and to favorites are posted on the default
 * EventBus so other components can react. Station stepping merges the user's own stations,
 * favorites, loaded and fetched stations into one de-duplicated list and wraps at its ends.
 * Favorites live on the user object and are only written to SharedPrefs when updateUser is called.
 */
package de.miremex.android.service

import android.content.Context

import de.miremex.android.R
import de.miremex.android.api.model.Genrelist
import de.miremex.android.api.model.Station
import de.miremex.android.main.L
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.User
import de.miremex.android.main.sounds.model.MireMexSound
import de.miremex.android.service.radio.events.update.IcyMetaDataChangeEvent
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.stations.FavoritesChangedEvent

import java.util.Random

import org.greenrobot.eventbus.EventBus

object Data {
    /**
     * Must be assigned before any station-stepping or favorite-of-current method runs, or reading
     * it throws UninitializedPropertyAccessException.
     */
    lateinit var currentStation: BaseStation

    var currentTitleInfo: String? = null
        set(value) {
            field = value
            // Only non-null titles are posted, so setting null clears the value without an event.
            value?.let { EventBus.getDefault().post(IcyMetaDataChangeEvent(it)) }
        }
    var genreList: Genrelist? = null
    var hasCornPower = false
    var playStoreConnectionSuccessful = false
    var proVersionPrice: String? = null
    var selectedPage: Int = 0
    val uniCornSound = MireMexSound(-1234, "0x1F984", R.raw.sfx_unicorn_web)
    var stations: List<BaseStation> = listOf()
    var loadedStations: MutableList<BaseStation> = mutableListOf()
    var randomTop500: List<Station> = listOf()
    var numberOfPages = 3
    var faderPosition: Int = 50
    var user: User = User()

    fun updateUser(context: Context) {
        L.i("User updated and saved")
        SharedPrefs.saveUser(context, user)
    }

    fun getNextStationAllPress(getPrevious: Boolean = false) : BaseStation {
        val allPressStations : MutableList<BaseStation> = mutableListOf()
        allPressStations.addAll(user.userStations)
        allPressStations.addAll(user.favoriteShoutcastStation)
        allPressStations.addAll(loadedStations)
        allPressStations.addAll(stations)
        // distinct keeps each station's first occurrence, so a station found in several sources
        // sits where its earliest source puts it. Sources are ordered as user stations, favorites,
        // loaded, then fetched.
        val allStations = allPressStations.distinct()
        val oldIndexOfStation = allStations.indexOf(currentStation)
        if(oldIndexOfStation < 0) {
            L.e("Did not find current station in list")
            return allStations[0]
        }
        // Example: with five stations and the current one at index 4, next gives 5, which wraps to
        // index 0. Previous from index 0 gives -1, which wraps to the last station.
        var newIndex = oldIndexOfStation + ( if(getPrevious) -1 else 1 )
        // wrap around at both ends of the list
        if (newIndex < 0) {
            return allStations.last()
        } else if (newIndex >= allStations.size) {
            return allStations[0]
        } else {
            return allStations[newIndex]
        }
    }

    val randomStation: Station get() {
        // Requires randomTop500 to be non-empty, because nextInt rejects a bound of zero.
        val index = Random().nextInt(randomTop500.size)
        return randomTop500[index]
    }

    fun toggleFavorite(station: Station) {
        try {
            // Stations are matched by id rather than equality, so a different instance of the same
            // station still toggles off.
            var existingStation =
                user.favoriteShoutcastStation.firstOrNull { it.id == station.id }
            if (existingStation == null) {
                user.favoriteShoutcastStation.add(station)
            } else {
                user.favoriteShoutcastStation.remove(existingStation)
            }
        } catch (e: Exception) {
            L.e(e)
        }
        // The event is posted even when the toggle threw and was only logged.
        EventBus.getDefault().post(FavoritesChangedEvent(station))
    }

    fun isFavoriteStation(station: Station) = user.favoriteShoutcastStation.any { it.id == station.id }
    fun isCurrentFavoriteStation(): Boolean {
        // A current station that is not a Station is never reported as a favorite.
        val station = currentStation as? Station
        station?.let {
            return isFavoriteStation(it)
        }
        return false
    }
    fun toggleFavoriteCurrentStation() {
        val station = currentStation as? Station
        if (station != null) {
            toggleFavorite(station)
        } else {
            L.e("Cannot toggle favorite on current station $currentStation")
        }
    }
}
