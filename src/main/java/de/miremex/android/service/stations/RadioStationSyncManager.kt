/*
 * Loads the radio station list at startup and falls back to cached or bundled JSON data when
 * loading fails. startInitialSync skips all work unless more than 24 hours have passed since the
 * last recorded sync. It then starts a new thread that either fetches stations for one configured
 * genre or, when isAllPress() holds, fetches genres and then a top list, chaining the second
 * request inside the first one's success handler. A successful load records the sync time, caches
 * the result in SharedPrefs and hands the list to the Callback. A failure hands over
 * getStationFallbackJson instead without recording a time, so the next start retries.
 */
package de.miremex.android.service.stations

import android.content.Context

import com.google.gson.Gson

import de.miremex.android.R
import de.miremex.android.api.ShoutService
import de.miremex.android.api.model.Genrelist
import de.miremex.android.api.model.ShoutcastResponse
import de.miremex.android.api.model.Station
import de.miremex.android.api.model.Stationlist
import de.miremex.android.main.L
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.decodeHtml
import de.miremex.android.main.parseJsonToString
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.service.Data
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.radio.model.UserStation

import kotlin.concurrent.thread

class RadioStationSyncManager(val context: Context) {

    /**
     * Stored on each startInitialSync call; the request handlers below call the parameter directly
     * rather than this field.
     */
    private var callback: Callback? = null

    // 24 hours
    private val stationUpdateIntervalInMs = 86400000L

    private val shoutCastService = ShoutService(context)

    interface Callback {
        fun onStationUpdated(stationList: List<BaseStation>)
    }

    fun startInitialSync(callback: Callback) {

        this.callback = callback

        logLastUpdateTime()


        // When the sync is skipped, this returns without calling the callback at all.
        if (!shouldUpdateStations()) {
            L.w("NO INITIAL SYNC")
            return
        }

        if (!isAllPress()) {
            L.d("Start initial station sync")

            thread {
                shoutCastService.loadStationsForGenreId(context.getString(R.string.shoutcast_genre_id), null,
                    fun(stationlist: Stationlist) {
                        // A missing station list becomes an empty one, yet the sync time and the
                        // empty cache are still written.
                        val station = stationlist.station ?: listOf()
                        L.w("Loaded " + station.size + " stations")

                        Data.user.lastStationSync = System.currentTimeMillis()
                        SharedPrefs.setCachedStations(context, station)
                        callback.onStationUpdated(station)
                    },
                    fun(error: String) {
                        L.e("Error on loading stations")
                        callback.onStationUpdated(getStationFallbackJson())
                    })
            }
        }
        else {
            thread {
                shoutCastService.loadGenres(
                    fun(allGenres: Genrelist) {
                        L.i("Initial GENRES loaded " + allGenres.genre.size + " genres")
                        Data.genreList = allGenres
                        SharedPrefs.setCachedGenres(context, allGenres)
                        // The top-list request starts only after the genres load, so a genre
                        // failure skips it and goes straight to the fallback.
                        shoutCastService.loadTop500(decodeHtml("0,25"),
                            fun(stationList: List<Station>) {
                                L.i("Initial TOP500 successfully loaded, size = ${stationList.size}")
                                Data.user.lastStationSync = System.currentTimeMillis()
                                SharedPrefs.setCachedStations(context, stationList)
                                callback.onStationUpdated(stationList)
                            },
                            fun(error: String) {
                                L.e("ERROR loading initial Top500")

                                // Use fallback json for stations if Top500 request fails
                                callback.onStationUpdated(getStationFallbackJson())
                            })
                    },
                    fun(error: String) {
                        L.e("ERROR loading initial genres")
                        callback.onStationUpdated(getStationFallbackJson())
                    })
            }
        }
    }

    // Wrapper for fallback station, in case the parsing of fallback json fails
    fun getInitialStationFallbackJson() : BaseStation {
        // Used when neither the cache nor the bundled JSON yields a station; the hard-coded
        // station has the id "-1".
        return getStationFallbackJson().firstOrNull() ?: UserStation("-1", "BermudaFunk (Radio Rhein-Neckar)", "http://streaming.fueralle.org:8000/bermudafunk_high")
    }

    fun getStationFallbackJson() : MutableList<Station> {

        // The cache is tried first and the bundled raw resource second; the result stays empty if
        // both give nothing.
        var stations = mutableListOf<Station>()

        val cachedStation = SharedPrefs.getCachedStations2020(context)
        if (cachedStation.isNotEmpty()) {
            L.d("Found cached stations. Create stationlist from cache")
            stations = cachedStation.toMutableList()
        }

        if (stations.isEmpty()) {
            L.d("Return fallback stations, no preferences stations found")

            val json = parseJsonToString(context, R.raw.station_fallback)
            // A null read of the raw resource leaves the list empty; Gson maps the JSON onto
            // ShoutcastResponse, and a missing stationlist also leaves the list empty.
            json?.let {
                // Parse json to fallback data (local json model)
                L.d("Return stations from fallback json")
                val shoutcastResponse = Gson().fromJson(json, ShoutcastResponse::class.java)
                val fallbackStations = shoutcastResponse.response.data.stationlist?.station
                if (fallbackStations != null) {
                    stations = fallbackStations.toMutableList()
                }
            }
        }

        return stations
    }

    /**
     * Same order as for stations: cached genres first, then the bundled genres resource, otherwise
     * null.
     */
    fun getGenreFallback() : Genrelist? {
        val cachedGenre = SharedPrefs.getCachedGenres(context)
        if (cachedGenre != null) {
            L.d("Found cached genres in shared prefs.")
            return cachedGenre
        }

        L.d("Return fallback stations, no preferences stations found")
        val json = parseJsonToString(context, R.raw.genres)
        json?.let {
            L.d("Return genres from json fallback")
            // Parse json to fallback genres (local json model)
            val shoutcastResponse = Gson().fromJson(json, ShoutcastResponse::class.java)
            // Returns from the whole function inside let; the result can still be null if the JSON
            // has no genrelist.
            return shoutcastResponse.response.data.genrelist
        }

        return null
    }

    private fun shouldUpdateStations() : Boolean {
        // The comparison is strict: with the 86,400,000 ms interval, a sync exactly 24 hours ago
        // does not yet trigger an update, while one 24 hours plus 1 ms ago does.
        val shouldUpdate = System.currentTimeMillis() - Data.user.lastStationSync > stationUpdateIntervalInMs
        L.i("Should update stations -> " + shouldUpdate)
        return shouldUpdate
    }

    private fun logLastUpdateTime() {
        // Converts milliseconds to minutes, e.g. 90,000 ms / 1000 / 60 = 1.5 minutes.
        val lastUpdated = (System.currentTimeMillis() - Data.user.lastStationSync).toDouble() / 1000 / 60
        L.d("Last sync, " + lastUpdated + " minutes ago.")
    }

    /**
     * Builds a newline-separated string of names from getStationFallbackJson and writes it to the
     * log at error level.
     */
    fun createStationsListForPlayStore() {
        val actualStations = getStationFallbackJson()
        val nameList = arrayListOf<String>()
        var stationString = ""
        actualStations.forEach {
            nameList.add(it.name)
            stationString += "\n" + it.name
        }
        L.e(stationString)
    }
}
