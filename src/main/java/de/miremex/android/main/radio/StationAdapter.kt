/*
 * Shows radio stations in a RecyclerView and, for users who are not Bro, inserts ad rows into the
 * list. filterList rebuilds filteredStations from originalStations or Data.user.userStations,
 * inserts the AdViewStation rows, notifies the view and reports the result through a callback.
 * getItemViewType gives type 1 to ad rows, and onCreateViewHolder and onBindViewHolder cast the
 * holder's view to match that type. Row taps post EventBus events, and favorite taps change the
 * shared Data.user.favoriteStationIds set. Until filterList is first called, the adapter shows
 * originalStations as given, with no ads.
 */
package de.miremex.android.main.radio

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R
import de.miremex.android.api.model.Station
import de.miremex.android.main.L
import de.miremex.android.main.overlay.events.DeleteUserStation
import de.miremex.android.main.radio.ui.StationAdItem
import de.miremex.android.main.radio.ui.StationListItem
import de.miremex.android.main.ui.AdViewMapper
import de.miremex.android.main.ui.ViewWrapper
import de.miremex.android.service.Data
import de.miremex.android.service.radio.events.actions.SetNewStation
import de.miremex.android.service.radio.model.AdViewStation
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.radio.model.UserStation

import kotlin.reflect.KFunction3

import org.greenrobot.eventbus.EventBus

class StationAdapter(private val context: Context, originalStations: List<BaseStation>) : RecyclerView.Adapter<ViewWrapper<out View>>() {

    /**
     * Both ad views start loading when the adapter is built, before any ad row is bound.
     */
    private val adView = AdViewMapper(context).also { it.loadAd() }
    private val adView2 = AdViewMapper(context).also { it.loadAd() }

    private var filteredStations: List<BaseStation>
    /**
     * Assigning a new list here does not change what is shown until filterList runs again.
     */
    var originalStations: List<BaseStation> = originalStations

    private var filter: Filter = Filter.All
    private var searchQuery: String? = null


    init {
        filteredStations = originalStations
    }

    override fun onBindViewHolder(holder: ViewWrapper<out View>, position: Int) {
        // Positions index filteredStations, so they count inserted ad rows as well.
        val station = filteredStations[position]
        if (station is AdViewStation) {
            // Ad rows sit at positions 14, 29, 44, ..., so they alternate between the two views.
            when (position / 15 % 2) {
                0 -> (holder.view as StationAdItem).showAd(adView)
                else -> (holder.view as StationAdItem).showAd(adView2)
            }

        } else {
            with(holder.view as StationListItem) {
                // The second flag marks the station that is playing now and the third marks a
                // favorite, both read from Data at bind time.
                bind(station, Data.currentStation.stationId == station.stationId, Data.user.favoriteStationIds.contains(station.stationId))
                // User stations get a delete button, and all other stations get a favorite toggle
                // instead.
                if (station is UserStation) {
                    findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
                        EventBus.getDefault().post(DeleteUserStation(station))
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.llFavoriteContainer).setOnClickListener {
                        toggleFavorite(station)
                        // Rebinds only this row, so its favorite indicator is redrawn; the
                        // Favorites tab does not drop the row until filterList runs.
                        notifyItemChanged(position)
                    }
                }
                // Tapping anywhere else on the row posts SetNewStation with true to switch
                // playback to this station.
                setOnClickListener {
                    EventBus.getDefault().post(SetNewStation(station, true))
                }
            }
        }
    }

    /**
     * Adds the id if it is missing and removes it if present, changing the user's favorites in
     * place.
     */
    private fun toggleFavorite(station: BaseStation) {
        if (Data.user.favoriteStationIds.contains(station.stationId)) {
            Data.user.favoriteStationIds.remove(station.stationId)
        } else {
            Data.user.favoriteStationIds.add(station.stationId)
        }
    }

    /**
     * Type 1 comes from getItemViewType for AdViewStation entries, and every other type gets a
     * normal station row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewWrapper<out View> {
        return when (viewType) {
            1 -> ViewWrapper(StationAdItem(context))
            else -> ViewWrapper(StationListItem(context))
        }

    }

    override fun getItemViewType(position: Int): Int {
        return when (filteredStations[position]) {
            is AdViewStation -> 1
            else -> 0
        }
    }

    override fun getItemCount(): Int {
        return filteredStations.size
    }

    /**
     * For example, tab 1 with no favorites set calls the callback with (Favorites, true, true).
     */
    fun filterList(tabPosition: Int, searchQuery: String, afterStationLoaded: KFunction3<Filter, Boolean, Boolean, Unit>) {
        L.d("update list called for $searchQuery")
        var noFavoriteStationsSet = false

        filter = tabToFilter(tabPosition)
        this.searchQuery = searchQuery
        filteredStations = when (filter) {
            Filter.All -> {
                // The All tab keeps only entries that are Station, so other BaseStation kinds in
                // originalStations are dropped.
                originalStations.filter { it is Station && matchesSearchTerm(searchQuery, it) }
            }
            Filter.Favorites -> {
                noFavoriteStationsSet = Data.user.favoriteStationIds.isEmpty()
                originalStations.filter { station -> Data.user.favoriteStationIds.contains(station.stationId) && matchesSearchTerm(searchQuery, station) }
            }
            else -> {
                // On the user-stations tab the same flag means that the user has no stations of
                // their own.
                noFavoriteStationsSet = Data.user.userStations.isEmpty()
                // This tab reads Data.user.userStations and ignores originalStations.
                Data.user.userStations.filter { station -> matchesSearchTerm(searchQuery, station) }
            }
        }

        //We have to set the ads for non Bros here

        if (!Data.user.isBro) {
            val tmpList = ArrayList<BaseStation>()
            // An ad goes before every 14th station and never at the end, so 14 stations get no ad
            // and 30 stations become 32 rows.
            filteredStations.forEachIndexed { index, baseStation ->
                if (index > 0 && index % 14 == 0) {
                    tmpList.add(AdViewStation())
                }
                tmpList.add(baseStation)
            }
            filteredStations = tmpList
        }

        // Ads are only added after index 0, so an empty filter result stays empty.
        val stationListIsEmpty = filteredStations.isEmpty()
        notifyDataSetChanged()
        afterStationLoaded.invoke(filter, noFavoriteStationsSet, stationListIsEmpty)
    }

    /**
     * A null or empty query matches every station; otherwise the station name must contain the
     * query, ignoring case.
     */
    private fun matchesSearchTerm(searchQuery: String?, station: BaseStation): Boolean {
        return when {
            searchQuery.isNullOrEmpty() -> true
            else -> station.stationName.contains(searchQuery, true)
        }
    }

    /**
     * Positions above 2, and negative ones, fall back to UserStations.
     */
    private fun tabToFilter(position: Int): Filter {
        return when (position) {
            0 -> Filter.All
            1 -> Filter.Favorites
            2 -> Filter.UserStations
            else -> Filter.UserStations
        }
    }

    /**
     * The index counts ad rows and is -1 when the station is not in the filtered list.
     */
    fun getIndexOfStation(station: BaseStation): Int {
        return filteredStations.indexOf(station)
    }

    /**
     * Each position matches the tab number that tabToFilter maps to this filter.
     */
    enum class Filter(val position: Int) {
        All(0), Favorites(1), UserStations(2)
    }
}
