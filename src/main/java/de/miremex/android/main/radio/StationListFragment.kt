/*
 * Shows a scrolling list of radio genres, stations and search results, and turns taps, typed text,
 * tab changes and event-bus messages into list changes or station loads. GenreAdapter items call
 * back into loadStationsFor and onMenuItemClick. Loads run on a background thread through
 * ShoutService and return to the UI thread in onStationLoadedSuccess or onStationLoadedError,
 * which fill Data.loadedStations and rebuild the adapter items through GenreUtils. selectedFilter,
 * selectedGenre, selectedSubGenre and lazyLoader hold the shared state that back presses, paging
 * and reloads read. When isAllPress() is true, a main menu with search buttons takes the place of
 * the tab bar.
 */
package de.miremex.android.main.radio

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import de.miremex.android.R
import de.miremex.android.api.ShoutService
import de.miremex.android.api.model.Genre
import de.miremex.android.api.model.Genrelist
import de.miremex.android.api.model.ShoutcastResponse
import de.miremex.android.api.model.Stationlist
import de.miremex.android.api.model.Tunein
import de.miremex.android.inapp.events.InAppEvents
import de.miremex.android.inapp.events.InAppInfoLoaded
import de.miremex.android.inapp.events.InAppLoadingFailed
import de.miremex.android.inapp.events.SuccessfulProUserNowEvent
import de.miremex.android.main.L
import de.miremex.android.main.events.ActivateUniCorn
import de.miremex.android.main.events.DeselectStationEvent
import de.miremex.android.main.events.MainEvent
import de.miremex.android.main.events.ShowAllPressStationsEvent
import de.miremex.android.main.events.UserStationAddedEvent
import de.miremex.android.main.events.UserStationDeletedEvent
import de.miremex.android.main.hide
import de.miremex.android.main.overlay.GetProVersionOverlayContent
import de.miremex.android.main.overlay.events.AddNewStation
import de.miremex.android.main.overlay.events.ShowGetProOverlay
import de.miremex.android.main.parseJsonToString
import de.miremex.android.main.radio.ui.SearchPlayingItem
import de.miremex.android.main.radio.ui.SearchStationsItem
import de.miremex.android.main.show
import de.miremex.android.main.sounds.events.PlaySoundEvent
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.main.ui.BaseFragment
import de.miremex.android.service.Data
import de.miremex.android.service.radio.events.ShowSelectedStation
import de.miremex.android.service.radio.events.actions.SetNewStation
import de.miremex.android.service.radio.events.update.ExoPlayerStateChangeEvent
import de.miremex.android.service.stations.FavoritesChangedEvent
import de.miremex.android.service.stations.ReloadStationsEvent
import de.miremex.android.service.stations.SaveNewStationEvent
import kotlinx.android.synthetic.main.fragment_station_list.*
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own tab listener and editor-action listener, so tab taps and the keyboard search key
 * both land in this class.
 */
class StationListFragment : BaseFragment(), TabLayout.OnTabSelectedListener, TextView.OnEditorActionListener {

    /**
     * Stays null until onViewCreated builds it, so calls made before then through genreAdapter?.
     * do nothing.
     */
    private var genreAdapter: GenreAdapter? = null
    /**
     * cancelBackgroundThreads checks it together with the other two threads when deciding whether
     * a back press stopped work.
     */
    private var lazyLoadStationsThread: Thread? = null
    private var playRandomStationThread: Thread? = null
    private var loadStationsThread: Thread? = null
    /**
     * selectedGenre is set when a genre's item list is opened; selectedSubGenre is set by a fresh
     * load for a genre. When both are set, a back press returns to the genre's item list.
     */
    private var selectedGenre: Genre? = null
    private var selectedSubGenre: Genre? = null

    private lateinit var shoutService:ShoutService
    private lateinit var genreUtils:GenreUtils

    private val uniDaCorn = "unicorn"

    /**
     * Paging state for ShoutService requests; it is replaced on each fresh load and advanced by
     * lazyLoadMoreStations.
     */
    private var lazyLoader = LazyLoader()
    /**
     * Drives back-press handling, lazy loading and how loaded stations are grouped. EmptyError
     * marks an empty or failed list, so the next back press returns to the main menu.
     */
    private var selectedFilter = StationFilter.MainMenu

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_station_list, container, false)
    }

    private fun clearSearchFocus() {
        etSearchInput?.clearFocus()
        searchInputContainer?.requestFocus()
        hideKeyboard(searchInputContainer)
    }

    /**
     * Returns true when the press was consumed. Each press goes back one level: sub-genre
     * stations, then the genre list, then the main menu, then a scroll to the top, and only then
     * the default behaviour.
     */
    override fun handleBackPress(): Boolean {
        clearSearchFocus()

        val didStopTasks = cancelBackgroundThreads()
        // The loaded stations are cleared before the when chooses a branch, so they are dropped
        // even when the press falls through to scrollToTop or super.
        val didClearList = if(Data.loadedStations.isNotEmpty()) {
            Data.loadedStations.clear()
            true
        } else false

        when {
            // showGenre sets selectedSubGenre back to null, so the next press fails this branch
            // and reaches the main-menu branch, because selectedFilter is ShowGenreStations.
            selectedSubGenre != null && selectedGenre != null -> {
                L.d("BackPress handled: Show Genre $selectedGenre")
                showGenre(selectedGenre!!, true)
                return true
            }
            didStopTasks || didClearList || selectedFilter != StationFilter.MainMenu -> {
                showMainMenu()
                return true
            }
            scrollToTop() -> return true // end this call (back press done)
            else -> return super.handleBackPress()
        }
    }

    /**
     * Returns true only when it actually scrolled, which lets a back press on an already-top list
     * fall through to the default handling.
     */
    private fun scrollToTop():Boolean {
        val manager = rvStations?.layoutManager as? LinearLayoutManager
        if (manager != null && manager.findFirstCompletelyVisibleItemPosition() != 0) {
            rvStations?.scrollToPosition(0)
            return true
        }
        return false
    }

    /**
     * menuId values come from adapter items. Unknown ids are ignored, and "showgenre" with a null
     * genre does nothing.
     */
    private fun onMenuItemClick(menuId:String, genre: Genre?) {
        clearSearchFocus()

        when(menuId) {
            "showfavorits" -> showFavorites()
            "showgenre" -> genre?.let { showGenre(it) }
            "showuserstations" -> showUserStations()
            "playrandom" -> {

                // The top-500 list is fetched once, using the range "0,499", and cached in
                // Data.randomTop500. Later taps post Data.randomStation straight away without a
                // request.
                if (Data.randomTop500.isEmpty()) {
                    genreAdapter?.updateTuneInRandomStation(true)
                    // Interrupting the previous thread and starting a new one keeps repeated taps
                    // from running several fetches under this one reference.
                    playRandomStationThread?.interrupt()
                    playRandomStationThread = thread {

                        shoutService.loadTop500("0,499", { stations ->
                            Data.randomTop500 = stations
                            // The service callback runs on the worker thread, so the adapter
                            // update and the post of SetNewStation are moved to the UI thread.
                            activity?.runOnUiThread {
                                genreAdapter?.updateTuneInRandomStation(false)
                                EventBus.getDefault().post(SetNewStation(Data.randomStation, true))
                            }
                        }, {
                            onStationLoadedError("random station")
                            // Clears the loading indicator on this row; onStationLoadedError has
                            // already switched the list to its error state.
                            activity?.runOnUiThread { genreAdapter?.updateTuneInRandomStation(false) }
                        })
                    }
                } else  EventBus.getDefault().post(SetNewStation(Data.randomStation, true))
            }
            "goback" -> handleBackPress()
            "showmain" -> showMainMenu()
            "loadmore" -> {
                // Without Data.user.isBro, no further page is requested and the get-pro overlay is
                // posted instead.
                if(Data.user.isBro) lazyLoadMoreStations()
                else EventBus.getDefault().post(ShowGetProOverlay(
                        R.string.in_app_headline_load_more,
                        GetProVersionOverlayContent.Reason.LoadMoreStations))
            }
        }
    }

    private fun showFavorites() {
        clearSearchFocus()

        // An empty list sets EmptyError rather than Favorites, so the adapter shows the empty
        // message and a back press returns to the main menu.
        if(Data.user.favoriteShoutcastStation.isEmpty()) {
            selectedFilter = StationFilter.EmptyError
            genreAdapter?.showEmptyState(
                    requireContext().getString(R.string.search_empty_favourites_headline),
                    requireContext().getString(R.string.search_empty_favourites))
        } else {
            selectedFilter = StationFilter.Favorites
            genreAdapter?.changeOriginalItems(genreUtils.getFavoriteStations(), selectedFilter)
        }
    }

    fun showUserStations() {
        clearSearchFocus()

        // Follows the same empty-versus-list rule as showFavorites, this time for the user's own
        // stations.
        if(Data.user.userStations.isEmpty()) {
            selectedFilter = StationFilter.EmptyError
            genreAdapter?.showEmptyState(
                    requireContext().getString(R.string.search_empty_own_stations_headline),
                    requireContext().getString(R.string.search_empty_own_stations))
        } else {
            selectedFilter = StationFilter.UserStations
            genreAdapter?.changeOriginalItems(genreUtils.getUserStations(), selectedFilter)
        }
    }

    /**
     * Resets the filter, the loaded stations and both genre fields. The text watcher passes false
     * so the search field keeps focus while the user clears it.
     */
    private fun showMainMenu(clearSearchFocus: Boolean = true) {
            selectedFilter = StationFilter.MainMenu
            Data.loadedStations.clear()
            deselectGenres()
            if(clearSearchFocus) clearSearchFocus()

        if(isAllPress()) {
            genreAdapter?.changeOriginalItems(genreUtils.getMainMenuItems(requireContext()))
        } else {
            // If another tab is current, selecting tab 0 fires onTabSelected, which calls this
            // method again. Tab 0 is current by then, so the nested call reselects it and goes no
            // further.
            tabLayout.selectTab(tabLayout.getTabAt(0), true)
            genreAdapter?.changeOriginalItems(genreUtils.getAllStations(requireContext()))
        }
    }

    /**
     * Shows the genre's own items without a network request; stations are loaded later when an
     * item calls loadStationsFor.
     */
    private fun showGenre(genre: Genre, goBack: Boolean = false) {
        clearSearchFocus()

        selectedFilter = StationFilter.ShowGenreStations
        selectedGenre = genre
        selectedSubGenre = null
        genreAdapter?.changeOriginalItems(genreUtils.getGenreItems(genre))
    }

    internal fun deselectGenres() {
        selectedSubGenre = null
        selectedGenre = null
    }

    /**
     * The page is advanced before the request so the new load asks for the next page. The
     * sub-genre is used first, with the genre as fallback.
     */
    private fun lazyLoadMoreStations() {
        lazyLoader.loadNextPage()
        loadStationsFor(selectedFilter, selectedSubGenre ?: selectedGenre, true)
    }

    /**
     * Runs on the UI thread, because it reads etSearchInput, and hands the request to a background
     * thread. isLazyLoad true appends a page to the current list; false starts a new list.
     */
    private fun loadStationsFor(filter:StationFilter, genre: Genre?, isLazyLoad:Boolean = false) {
        L.d("Load stations (lazy = $isLazyLoad)for $filter and ${genre?.id} ${genre?.nameDecoded}")

        // Searching playing tunes is refused for users without Data.user.isBro, before any state
        // changes.
        if (filter== StationFilter.SearchPlayingTunes && !Data.user.isBro) {
            EventBus.getDefault().post(ShowGetProOverlay(R.string.in_app_headline_running_tunes, GetProVersionOverlayContent.Reason.SearchForTunes))
            return
        } else if (filter == StationFilter.SearchPlayingTunes || filter == StationFilter.SearchStations) {
            // The trimmed term must have at least 3 characters; for example "  ab " trims to "ab",
            // length 2, so only the search error is shown.
            if(formatSearchTerm(etSearchInput.text.toString()).length < 3) {
                activity?.runOnUiThread {
                    searchError.show()
                }
                return
            }
        }

        var loadingTitle = ""
        // Shows the loading state on the load-more row first; a fresh load also replaces the list
        // with a loading header further down.
        genreAdapter?.updateLazyLoading(GenreAdapter.LazyLoadingState.Loading)

        // Only a fresh load resets paging and takes over filter and sub-genre. A lazy load keeps
        // them and appends to the current page count; its request and section header need the
        // title too.
        if(!isLazyLoad) {
            selectedFilter = filter
            if(genre != null) selectedSubGenre=genre
            lazyLoader = LazyLoader()
        }

        // The title is both the section header and, for the two search filters, the text sent to
        // the service.
        loadingTitle = when (filter) {
            StationFilter.SearchPlayingTunes, StationFilter.SearchStations -> {
                etSearchInput.text.toString().trim()
            }
            StationFilter.Top500 -> "Top 500"
            else -> genre?.nameDecoded ?: "..."
        }
        if(!isLazyLoad) genreAdapter?.showLoadingState(loadingTitle)

        // Only one load thread is kept at a time; starting a new one interrupts the one before it.
        loadStationsThread?.interrupt()
        loadStationsThread = thread {
            try {
                when (filter) {
                    StationFilter.Top500 -> {
                        // lazyLoader.limit is the range sent to the service, so a lazy load asks
                        // for the page that loadNextPage moved to.
                        shoutService.loadTop500(lazyLoader.limit, { stations ->
                                deselectGenres()
                                onStationLoadedSuccess(loadingTitle, Stationlist(station = stations, tunein = Tunein("", "", "")), isLazyLoad)
                        }, { onStationLoadedError(loadingTitle) })
                    }
                    StationFilter.SearchStations -> {
                        shoutService.searchStations(formatSearchTerm(loadingTitle), lazyLoader, { stations ->
                            deselectGenres()
                            if(Data.user.isBro) {
                                onStationLoadedSuccess(
                                        loadingTitle,
                                        Stationlist(station = stations, tunein = Tunein("", "", "")),
                                        isLazyLoad
                                )
                            } else {
                                // Users without Data.user.isBro get the results narrowed by
                                // genreUtils.filterStationName before they are shown.
                                val filteredList = genreUtils.filterStationName(formatSearchTerm(loadingTitle), stations)
                                L.i("Filter stations for noBro from ${stations.size} to ${filteredList.size} results!")
                                onStationLoadedSuccess(
                                        loadingTitle,
                                        Stationlist(station = filteredList, tunein = Tunein("", "", "")),
                                        isLazyLoad
                                )
                            }
                        }, { onStationLoadedError(loadingTitle) })
                    }
                    StationFilter.SearchPlayingTunes -> {
                        shoutService.searchCurrentPlaying(formatSearchTerm(loadingTitle), lazyLoader, { stations ->
                            deselectGenres()
                            onStationLoadedSuccess(loadingTitle, stations, isLazyLoad)
                        }, { onStationLoadedError(loadingTitle) })
                    }
                    StationFilter.ShowGenreStations -> {
                        // genre!! throws if this filter is reached without a genre, for example on
                        // a lazy load where neither selectedSubGenre nor selectedGenre is set.
                        shoutService.loadStationsForGenreId(genre!!.id.toString(), lazyLoader, { stations ->
                            onStationLoadedSuccess(genre.nameDecoded, stations, isLazyLoad)
                        }, {onStationLoadedError(loadingTitle)})
                    }
                    else -> L.e("No handling for filter -> $filter")
                }
            } catch(e:InterruptedException) {
                // An interrupt from a newer load or a back press that shows up as
                // InterruptedException ends this thread and leaves the UI alone.
                L.w("Loading stations thread interrupted -> $filter")
            }
        }
    }

    /**
     * Both the 3-character check and every request go through here, so they always see the same
     * trimmed term.
     */
    internal fun formatSearchTerm(searchTerm: String): String {
        val formatTerm = searchTerm.trim()
        L.d("Format search term from $searchTerm to $formatTerm")
        return formatTerm
    }

    /**
     * Called from the worker thread, so all work is posted to the UI thread. An empty result on a
     * fresh load is treated as an error; on a lazy load it still goes through the append path.
     */
    internal fun onStationLoadedSuccess(name: String, stations: Stationlist, lazyLoad:Boolean) {
        L.d("onStationLoadedSuccess for $name, count = ${stations.station?.size} lazyLoad = $lazyLoad")
        activity?.runOnUiThread {

            if (stations.station?.isNotEmpty() == true || lazyLoad) {
                clearSearchFocus()

                // A lazy load appends to Data.loadedStations; a fresh load replaces its contents.
                if (lazyLoad) Data.loadedStations.addAll(stations.station!!)
                else {
                    Data.loadedStations.clear()
                    Data.loadedStations.addAll(stations.station!!)
                }

                genreAdapter?.changeOriginalItems(
                    genreUtils.getStations(name, selectedGenre ?: selectedSubGenre, selectedFilter), selectedFilter
                )

                // 15 is the page size, compared with this page only. For example, a page of 15
                // keeps Load More visible, while a page of 7, or an empty lazy page, hides it.
                if(stations.station.size < 15) {
                    L.d("Hide Load More item, stations ${stations.station.size} < 15 (page limit)")
                    genreAdapter?.updateLazyLoading(GenreAdapter.LazyLoadingState.Hide)
                } else {
                    L.d("Show Load More item, stations ${stations.station.size} < 15 (page limit)")
                    genreAdapter?.updateLazyLoading(GenreAdapter.LazyLoadingState.LoadMore)
                }
            } else {
                onStationLoadedError(name)
            }
        }
    }

    /**
     * error is inserted into the no-results message, so callers pass the title or search term.
     * Setting EmptyError makes the next back press return to the main menu.
     */
    internal fun onStationLoadedError(error: String) {
        L.e( "On station load error")
        activity?.runOnUiThread {
            val message =  requireContext().getString(R.string.search_no_results_error, error)

            genreAdapter?.updateLazyLoading(GenreAdapter.LazyLoadingState.Hide)
            selectedFilter = StationFilter.EmptyError
            genreAdapter?.showEmptyState(requireContext().getString(R.string.search_no_results_sorry), message)
        }
    }

    /**
     * Wired to the search field's focus only when isAllPress() is true, so the two search buttons
     * show only while the field is focused.
     */
    private fun showSearchItems(show:Boolean) {
        if(show) {
            btnSearchStations?.show()
            btnSearchTunes?.show()
        } else {
            btnSearchStations?.hide()
            btnSearchTunes?.hide()
        }
    }

    /**
     * The match is case-sensitive and may sit anywhere in the typed text; each change that still
     * contains it posts the sound and ActivateUniCorn again.
     */
    private fun searchDaCorn(text: String?) {
        if(text?.contains(uniDaCorn) == true) {
            EventBus.getDefault().post(PlaySoundEvent(Data.uniCornSound))
            EventBus.getDefault().post(ActivateUniCorn(100f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()

        // shoutService and, below, genreUtils are lateinit, so nothing that uses them may run
        // before this method.
        shoutService = ShoutService(context)
        rvStations.layoutManager = LinearLayoutManager(getContext())

        btnAddNewStationSquare.setOnClickListener { EventBus.getDefault().post(AddNewStation()) }

        ivSearchIcon.setOnClickListener {
            etSearchInput.requestFocus()
        }

        etSearchInput.setOnEditorActionListener(this)

        ivClearInput.setOnClickListener {
            etSearchInput.setText(null)
        }

        etSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Typing filters the current items locally through genreUtils.filterList with no
            // network call; the server search runs only from the search buttons or the keyboard
            // action.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) {
                    ivClearInput.hide()
                    showMainMenu(clearSearchFocus = false)
                } else {
                    ivClearInput.show()
                    genreAdapter?.changeOriginalItems(genreUtils.filterList(s.toString()))
                    // Tab 0 is selected without its listener so that showMainMenu does not replace
                    // the filtered list just set.
                    if (!isAllPress()) resetTabWithoutAction()
                }
                searchError.hide()
                searchDaCorn(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Genres come from a bundled raw JSON resource parsed with Gson. A missing genrelist
        // becomes an empty Genrelist, so GenreUtils always gets a list.
        val json = parseJsonToString(context, R.raw.genres)
        val res = Gson().fromJson(json, ShoutcastResponse::class.java)
        val genreList = res.response.data.genrelist ?: Genrelist(listOf())

        genreUtils = GenreUtils(genreList)
        // The adapter receives references to loadStationsFor and onMenuItemClick, which is how
        // taps on list items reach this fragment.
        val adapter = GenreAdapter(requireContext(), rvStations, ::loadStationsFor, ::onMenuItemClick)
        adapter.setHasStableIds(true)
        genreAdapter = adapter

        if(isAllPress()) {
            tabLayout.hide()
            btnSearchStations.bind(SearchStationsItem())
            btnSearchStations.setOnClickListener { loadStationsFor(StationFilter.SearchStations, null, false) }
            btnSearchTunes.bind(SearchPlayingItem())
            btnSearchTunes.setOnClickListener { loadStationsFor(StationFilter.SearchPlayingTunes, null, false) }
            etSearchInput.setOnFocusChangeListener { _, hasFocus ->
                showSearchItems(hasFocus)
            }

            genreAdapter?.changeOriginalItems(genreUtils.getMainMenuItems(requireContext()))
        } else {
            tabLayout.addOnTabSelectedListener(this)
            genreAdapter?.changeOriginalItems(genreUtils.getAllStations(requireContext()))
        }

        rvStations.adapter = genreAdapter
    }

    /**
     * The listener is removed so that selecting tab 0 does not call showMainMenu, and it is added
     * back at once.
     */
    private fun resetTabWithoutAction() {
        tabLayout?.removeOnTabSelectedListener(this)
        tabLayout.selectTab(tabLayout.getTabAt(0), true)
        tabLayout.addOnTabSelectedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Subscriptions exist only between onResume and onPause. A sticky ReloadStationsEvent
        // posted while paused is delivered when registering here.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    /**
     * Returning true consumes every editor action. Only the search action when isAllPress() is
     * true starts a load, but the keyboard is hidden in every case.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Check for the "Search" action

        if(isAllPress() && actionId == EditorInfo.IME_ACTION_SEARCH) {
            loadStationsFor(StationFilter.SearchStations, null)
        }
        hideKeyboard(ivSearchIcon)
        return true
    }

    /**
     * Tab positions 0, 1 and 2 map to the main menu, favorites and user stations; any other
     * position is ignored.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        when(tab?.position) {
            0 -> showMainMenu()
            1 -> showFavorites()
            2 -> showUserStations()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    /**
     * Interrupts only threads that are still alive and reports whether any was, which
     * handleBackPress uses to decide on going back to the main menu.
     */
    private fun cancelBackgroundThreads():Boolean {
        var didInterrupt = false

        if (loadStationsThread?.isAlive == true) {
            L.w("Loading stations interrupted from backpress")
            loadStationsThread?.interrupt()
            didInterrupt = true
        }
        if (lazyLoadStationsThread?.isAlive == true) {
            L.w("Lazy load stations interrupted from backpress")
            lazyLoadStationsThread?.interrupt()
            didInterrupt = true
        }
        if (playRandomStationThread?.isAlive == true) {
            L.w("Tune in stations interrupted from backpress")
            playRandomStationThread?.interrupt()
            didInterrupt = true
        }
        return didInterrupt
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:SaveNewStationEvent) {
        // When tabs are shown, selecting tab 2 already fires showUserStations through
        // onTabSelected. The explicit call covers isAllPress() mode, where no tab listener is
        // attached.
        if(!isAllPress()) tabLayout.selectTab(tabLayout.getTabAt(2), true)
        showUserStations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InAppEvents) {
        when(event) {
            is InAppLoadingFailed       -> reloadStations()
            is SuccessfulProUserNowEvent -> reloadStations()
            is InAppInfoLoaded          -> reloadStations()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: ReloadStationsEvent) {
        // The sticky event is removed so it is handled once, not again at every later
        // registration.
        EventBus.getDefault().removeStickyEvent(event)
        reloadStations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:MainEvent) {
        when(event) {
            is DeselectStationEvent -> genreAdapter?.updateStation(event.station)
            is ShowAllPressStationsEvent -> {
                if(selectedFilter != StationFilter.MainMenu) showMainMenu(true)
                else scrollToTop()
            }
            is FavoritesChangedEvent -> {
                // While favorites are shown, the list is rebuilt so that an unfavorited station
                // disappears; otherwise only that station's row is updated.
                if(selectedFilter == StationFilter.Favorites) showFavorites()
                else genreAdapter?.favoriteStatusChangedForStation(event.station)
            }
            is UserStationDeletedEvent -> {
                if(!isAllPress()) tabLayout.selectTab(tabLayout.getTabAt(2), true)
                showUserStations()
            }
            is UserStationAddedEvent -> {
                if(!isAllPress()) tabLayout.selectTab(tabLayout.getTabAt(2), true)
                showUserStations()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:ShowSelectedStation) {
        genreAdapter?.updateStation(event.station)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:ExoPlayerStateChangeEvent) {
        // Any player state change redraws every row.
        genreAdapter?.notifyDataSetChanged()
    }

    /**
     * Only redraws the current rows; it fetches nothing and keeps the filter and loaded stations
     * as they are.
     */
    private fun reloadStations() {
        L.d("RELOAD Stations called")
        L.e("TEST ME!!!")
        genreAdapter?.notifyDataSetChanged()
    }
}
