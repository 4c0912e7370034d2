/*
 * Feeds a RecyclerView with a mixed list of menu rows, genres, stations, ad slots and status rows,
 * all held in originalItems. Callers replace the whole list through changeOriginalItems or the
 * empty and loading helpers, or refresh single rows through updateStation and
 * favoriteStatusChangedForStation, and each path ends in a notify call so RecyclerView rebinds.
 * getItemViewType turns each model class into an integer code, onCreateViewHolder builds a view
 * for that code, and onBindViewHolder checks the model class again to bind it and attach click
 * handlers. Clicks leave the adapter through the two constructor callbacks, through EventBus
 * posts, or through Data for favorites. The random-station flag and the lazy-loading state are
 * read during binding, so their setters rebind every row.
 */
package de.miremex.android.main.radio

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.api.model.Genre
import de.miremex.android.api.model.Station
import de.miremex.android.main.L
import de.miremex.android.main.radio.ui.EmptyErrorListModel
import de.miremex.android.main.radio.ui.GoBack
import de.miremex.android.main.radio.ui.LoadMoreItem
import de.miremex.android.main.radio.ui.LoadMoreStations
import de.miremex.android.main.radio.ui.LoadingStationsItem
import de.miremex.android.main.radio.ui.LoadingStationsModel
import de.miremex.android.main.radio.ui.MenuItem
import de.miremex.android.main.radio.ui.PlayRandomStation
import de.miremex.android.main.radio.ui.SearchPlayingItem
import de.miremex.android.main.radio.ui.SearchStationsItem
import de.miremex.android.main.radio.ui.SectionItem
import de.miremex.android.main.radio.ui.SectionModel
import de.miremex.android.main.radio.ui.ShowAllStations
import de.miremex.android.main.radio.ui.ShowFavoriteStations
import de.miremex.android.main.radio.ui.ShowTop500Stations
import de.miremex.android.main.radio.ui.ShowUserStations
import de.miremex.android.main.radio.ui.StationAdItem
import de.miremex.android.main.radio.ui.StationListItem
import de.miremex.android.main.theme.ThemeFonts
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.main.ui.AdViewMapper
import de.miremex.android.main.ui.ViewWrapper
import de.miremex.android.main.overlay.events.DeleteUserStation
import de.miremex.android.R
import de.miremex.android.service.Data
import de.miremex.android.service.radio.events.actions.SetNewStation
import de.miremex.android.service.radio.model.AdViewStation
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.radio.model.UserStation

import org.greenrobot.eventbus.EventBus

class GenreAdapter(private val context: Context, var recyclerView: RecyclerView,
                   var filterStations:  ( filter: StationFilter, genre: Genre?, autoResumeStationList: Boolean) -> Unit,
                   var menuAction: (action: String, genre: Genre?) -> Unit) :
    RecyclerView.Adapter<ViewWrapper<out View>>(){

    /**
     * The current value is passed to LoadMoreItem when it is bound, and is read again when the row
     * is clicked; only LoadMore lets a click through.
     */
    enum class LazyLoadingState{
        LoadMore, Loading, Hide
    }

    /**
     * Set only by changeOriginalItems. Because that parameter defaults to null, showEmptyState and
     * showLoadingState clear it. It is read when Station rows are bound.
     */
    private var selectedFilter : StationFilter? = null


    /**
     * Two ad mappers are created and start loading as soon as the adapter is built, so
     * onBindViewHolder can split ad rows between them.
     */
    private val adView = AdViewMapper(context)
    private val adView2 = AdViewMapper(context)
    init {
        adView.loadAd()
        adView2.loadAd()
    }

    private var tuneInRandomStation = false
    /**
     * The single source for item count, view types, ids and binding, so positions given to notify
     * calls are indices into this list.
     */
    private var originalItems: List<Any> = emptyList()
    private val themeFonts = ThemeFonts(context)

    private var lazyLoadingState : LazyLoadingState = LazyLoadingState.LoadMore

    /**
     * Bound rows keep the old flag until they are rebound, which is why the whole list is
     * invalidated.
     */
    fun updateTuneInRandomStation(tuneInRandomStation : Boolean){
        this.tuneInRandomStation = tuneInRandomStation
        notifyDataSetChanged()
    }

    /**
     * Rebinds everything so the load-more row shows the new state. The click listener reads the
     * field at click time, so the new value takes effect right away.
     */
    fun updateLazyLoading(lazyLoad : LazyLoadingState) {
        lazyLoadingState = lazyLoad
        notifyDataSetChanged()
    }


    /**
     * Replaces the list outright with no diffing, so every visible row is rebound.
     */
    fun changeOriginalItems(items: List<Any>, selectedFilter : StationFilter? = null) {
        L.d("Change original list items. new size ${items.size}")
        this.selectedFilter = selectedFilter
        originalItems = items
        notifyDataSetChanged()
    }

    /**
     * A GoBack row comes before the message only when isAllPress() is true, so the list has either
     * one or two rows.
     */
    fun showEmptyState(headline: String, message: String){
        val items = mutableListOf<Any>()
        if (isAllPress()){
            items.add(GoBack())
        }
        items.add(EmptyErrorListModel(headline, message))
        changeOriginalItems(items.toList())
    }

    fun showLoadingState(message: String){
        val items = mutableListOf<Any>()
        if (isAllPress()){
            items.add(GoBack())
        }
        items.add(LoadingStationsModel(message))
        changeOriginalItems(items.toList())
    }

    /**
     * Matches on stationId among BaseStation items only. indexOf uses equals, so if two matching
     * items are equal, the first index is notified twice.
     */
    fun updateStation(station: BaseStation) {
        val itemsToUpdate = originalItems.filterIsInstance<BaseStation>().filter { it.stationId == station.stationId }
        if (itemsToUpdate.isNotEmpty()) {
            itemsToUpdate.forEach { model ->
                val indexToUpdate = originalItems.indexOf(model)
                L.d("Update station for index $indexToUpdate")
                notifyItemChanged(indexToUpdate)
            }
        } else {
            L.d("No station found to update")
        }
    }

    /**
     * Matches Station rows on id. It also refreshes every ShowFavoriteStations menu row, so that
     * row is rebound whenever a favorite changes.
     */
    fun favoriteStatusChangedForStation(station: Station) {
        val itemsToUpdate = originalItems.filter { model ->
            (model is Station && model.id == station.id) ||
                    model is ShowFavoriteStations
        }
        if (itemsToUpdate.isNotEmpty()) {
            itemsToUpdate.forEach { model ->
                val indexToUpdate = originalItems.indexOf(model)
                L.d("Update favorite status for index $indexToUpdate")
                notifyItemChanged(indexToUpdate)
            }
        } else {
            L.d("No favorite visible for update")
        }
    }


    /**
     * The list is swapped for a single loading row named after the genre before the caller is
     * asked to filter. Passing false means the caller is not asked to auto-resume the station
     * list.
     */
    private fun loadStationsForGenre(genre: Genre){
        changeOriginalItems(listOf(LoadingStationsModel(genre.nameDecoded)))
        filterStations(StationFilter.ShowGenreStations, genre, false)

    }


    override fun onBindViewHolder(holder: ViewWrapper<out View>, position: Int) {
        val data = originalItems[position]
        // Ad rows are split between the two mappers. The expression parses as (position % 10) * 2,
        // so adView is used only at positions that are multiples of 10 (for example 0, 10, 20),
        // and every other ad position uses adView2.
        if (data is AdViewStation){
            if (position % 10 * 2 ==  0){
                (holder.view as StationAdItem).showAd(adView)
            } else {
                (holder.view as StationAdItem).showAd(adView2)
            }
        } else if (data is GoBack) {
            // Each branch casts the holder's view to the type it expects. If the view is some
            // other type, it binds a newly built item instead.
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            item.bind(data)
            item.setOnClickListener {
                menuAction("goback", null)
            }
        } else if(data is SearchStationsItem) {
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            item.bind(data)
            item.setOnClickListener {
                filterStations(StationFilter.SearchStations, null, false)
            }
        } else if(data is SearchPlayingItem) {
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            item.bind(data)
            item.setOnClickListener {
                filterStations(StationFilter.SearchPlayingTunes, null, false)
            }
        } else if (data is ShowFavoriteStations) {
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            // The two favorites and user-station rows take their drawable from the position, while
            // genre rows below take it from the genre id.
            item.bind(data, themeFonts.getRainbowAlphaDrawable(position))
            item.setOnClickListener {
                menuAction("showfavorits", null)
            }
        } else if (data is ShowUserStations) {
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            item.bind(data, themeFonts.getRainbowAlphaDrawable(position))
            item.setOnClickListener {
                menuAction("showuserstations", null)
            }
        } else if (data is ShowTop500Stations) {
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            item.bind(data)
            item.setOnClickListener {
                filterStations(StationFilter.Top500, null, false)
            }
        } else if (data is PlayRandomStation) {
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            item.bind(data, tuneInRandomStation)
            item.setOnClickListener {
                menuAction("playrandom", null)
            }
        } else if (data is Genre) {
            // getItemViewType has no case for Genre or the search items, so they get code 0, and
            // onCreateViewHolder's fallback still creates a MenuItem for them.
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            item.bind(data, themeFonts.getRainbowAlphaDrawable(data.id.toInt()))
            // A genre with children opens the next menu level through the caller. A leaf genre
            // loads its stations directly.
            if (data.haschildren){
                item.setOnClickListener {
                    menuAction("showgenre", data)
                }
            } else {
                item.setOnClickListener {
                    loadStationsForGenre(data)
                }
            }
        } else if (data is ShowAllStations) {
            val item = (holder.view as? MenuItem) ?: MenuItem(context)
            // The drawable is keyed on the wrapped genre's id, so this row gets the same drawable
            // as that genre's own row.
            item.bind(data, themeFonts.getRainbowAlphaDrawable(data.genre.id.toInt()))
            item.setOnClickListener {
                loadStationsForGenre(data.genre)
            }
        } else if (data is LoadMoreStations) {
            val item = (holder.view as? LoadMoreItem) ?: LoadMoreItem(context)
            item.bind(lazyLoadingState)
            item.setOnClickListener {
                // Clicks while Loading or Hide only log, so a load already under way cannot be
                // started twice.
                if(lazyLoadingState == LazyLoadingState.LoadMore){
                    menuAction("loadmore", data.genre)
                } else {
                    L.d("No action on load more button")
                }
            }
        } else if (data is EmptyErrorListModel) {
            // Empty and loading models share LoadingStationsItem (view type 4). Only the empty
            // state wires its button to go back to the main menu.
            val item = (holder.view as? LoadingStationsItem) ?: LoadingStationsItem(context)
            item.bind(data)
            item.findViewById<Button>(R.id.btnEmptyState).setOnClickListener{
                menuAction("showmain", null)
            }
        }  else if (data is LoadingStationsModel) {
            val item = (holder.view as? LoadingStationsItem) ?: LoadingStationsItem(context)
            item.bind(data)
        } else if (data is SectionModel) {
            val item = (holder.view as? SectionItem) ?: SectionItem(context)
            item.bind(data)
        } else if (data is UserStation) {
            // The playing highlight is worked out at bind time from Data.currentStation, so it
            // changes only when the row is rebound, for example through updateStation.
            val isCurrentPlayingStation = Data.currentStation.stationId == data.stationId
            val item = (holder.view as? StationListItem) ?: StationListItem(context)
            item.bind(data, isCurrentPlayingStation , false)
            item.setOnClickListener {
                EventBus.getDefault().post(SetNewStation(data,true))
            }
            item.findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
                EventBus.getDefault().post(DeleteUserStation(data))
            }


        } else if (data is Station) {
            val isCurrentPlayingStation = Data.currentStation.stationId == data.stationId
            val item = (holder.view as? StationListItem) ?: StationListItem(context)
            // The last argument is true only when isAllPress() is true and the list was not set
            // with the Favorites filter.
            item.bind(data, isCurrentPlayingStation ,  Data.isFavoriteStation(data),
                isAllPress() && selectedFilter != StationFilter.Favorites)
            item.setOnClickListener {
                EventBus.getDefault().post(SetNewStation(data,true))
            }
            // Toggling goes through Data. The adapter does not refresh here;
            // favoriteStatusChangedForStation is the method that rebinds the affected rows.
            item.findViewById<RelativeLayout>(R.id.llFavoriteContainer).setOnClickListener {
                Data.toggleFavorite(data)
            }

        } else {
            L.e("Found unknown model: $data")
        }

    }



    /**
     * The codes must match getItemViewType. Code 0, and any code not listed here, falls back to
     * MenuItem.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewWrapper<View> {
        return when(viewType){
            1 -> { ViewWrapper<View>(StationAdItem(context)) }
            7 -> { ViewWrapper<View>(LoadMoreItem(context)) }
            2 -> { ViewWrapper<View>(StationListItem(context)) }
            3 -> ViewWrapper<View>(MenuItem(context))
            4 -> ViewWrapper<View>(LoadingStationsItem(context))
            5 -> ViewWrapper<View>(SectionItem(context))
            else -> ViewWrapper<View>(MenuItem(context))
        }
    }

    /**
     * The id comes from the model's hashCode widened to Long, so equal models get the same id and
     * different models can collide.
     */
    override fun getItemId(position: Int): Long {
        return originalItems[position].hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return when (originalItems[position]) {
            is LoadMoreStations -> { 7 }
            is PlayRandomStation,  is ShowFavoriteStations,  is ShowUserStations,  is ShowTop500Stations -> { 3  }
            is ShowAllStations -> {3 }
            is GoBack -> { 3 }
            is SectionModel -> { 5 }
            is EmptyErrorListModel -> { 4 }
            is LoadingStationsModel -> { 4 }
            is UserStation ->  { 2 }
            is Station ->  { 2 }
            is AdViewStation -> { 1 }
            else -> 0
        }
    }

    override fun getItemCount(): Int {
        return originalItems.size
    }


    /**
     * Loads the layout animation resource, attaches it to the RecyclerView and schedules it. The
     * notifyDataSetChanged call then forces the relayout that plays the animation.
     */
    private fun runLayoutAnimation(animation : Int){
        val controller: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(context, animation)
        recyclerView.layoutAnimation = controller
        recyclerView.scheduleLayoutAnimation()
        recyclerView.adapter?.notifyDataSetChanged()
    }
}
