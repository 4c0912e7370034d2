/*
 * Tests station sync at start and the station browser by comparing the app's rows with what
 * AppHost.server returns for the same query. directory reads that answer with Gson. waitUntil
 * polls until a condition holds. scan walks the station RecyclerView from the top, and listed,
 * row, tap and loaded are built on scan. openStations launches with consent, waits for the first
 * sync, sets the pro flag and opens the stations tab; tests can flip Data.user.isBro again later,
 * because the checks read it as they go.
 */
package de.miremex.android

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.radio.player.SoundPlayer
import de.miremex.android.main.radio.ui.MenuItem
import de.miremex.android.main.radio.ui.StationListItem
import de.miremex.android.service.Data
import de.miremex.android.service.radio.model.UserStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URL
import java.time.Duration

/** Job 1's station sync and job 9, the station browser, against the SHOUTcast stand-in. */
@RunWith(RobolectricTestRunner::class)
class StationBrowserTest {
    private lateinit var main: MainActivity
    /**
     * The stations the app ships with, in order. They are used when neither the directory nor a
     * cache is available.
     */
    private val bundled = listOf("Irie Roots Radio", "Yard Vibes Dancehall", "Echo Chamber Dub",
        "Lovers Lane FM", "Zion Sound System", "Kingston Classics")

    @After
    fun tearDown() = AppHost.stop()

    // ---- helpers ----

    /** The station names the directory answers to [query] (path and parameters). */
    private fun directory(query: String): List<String> =
        JsonParser.parseString(URL(AppHost.server.baseUrl() + query).readText()).asJsonObject
            .getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("stationlist")
            .getAsJsonArray("station")?.map { it.asJsonObject["name"].asString } ?: emptyList()

    /**
     * Tries up to 100 times with 200 ms of idling between tries, about 20 s in all. It then fails
     * with the rows listed at that moment, or null if main was never set.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(100) { if (condition()) return else AppHost.idle(200) }
        assertTrue("waited in vain, listed: ${if (::main.isInitialized) listed() else null}", condition())
    }

    private fun text(id: Int, vararg args: Any) = main.getString(id, *args)
    /**
     * True only for an exact match with a visible text.
     */
    private fun shown(text: String) = AppHost.visibleTexts(main.window.decorView).contains(text)
    private fun playerBarName() = main.findViewById<View>(R.id.radioPlayerUi)
        .findViewById<TextView>(R.id.tvStationItemStationName).text.toString()

    /** After the start's sync (pro only where a test makes it so), on the stations page. */
    private fun openStations(pro: Boolean = false) {
        main = AppHost.launchAccepted()
        waitUntil { Data.user.lastStationSync > 0 }
        Data.user.isBro = pro
        AppHost.tap(R.id.tabStations, 200)
    }

    /** Scrolls the station list from the top; returns the first row [found] accepts. */
    private fun scan(found: (View) -> Boolean): View? {
        val list = main.findViewById<RecyclerView>(R.id.rvStations)
        // Starts from the top so that rows above the current scroll position are not missed.
        list.scrollToPosition(0)
        AppHost.idle(100)
        // Checks the attached rows, then scrolls half a list height. It returns null only once the
        // list can scroll down no further and nothing has matched.
        while (true) {
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull(found)?.let { return it }
            if (!list.canScrollVertically(1)) return null
            list.scrollBy(0, list.height / 2)
        }
    }

    /** What a row says: a station's name, a menu entry's title, else all its texts. */
    private fun label(row: View) = when (row) {
        is StationListItem -> row.findViewById<TextView>(R.id.tvStationItemStationName).text.toString()
        is MenuItem -> row.findViewById<TextView>(R.id.tvGenreName).text.toString()
        else -> AppHost.visibleTexts(row).joinToString(" ")
    }

    /** The rows (or only the stations) listed, top to bottom. */
    private fun listed(stationsOnly: Boolean = false): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.rvStations)
        // Keyed by adapter position, so a row seen in two overlapping scroll steps is stored once
        // and the values come out in list order.
        val seen = sortedMapOf<Int, String>()
        scan {
            if (!stationsOnly || it is StationListItem) seen[list.getChildAdapterPosition(it)] = label(it)
            // The predicate always answers false, so scan walks to the end of the list.
            false
        }
        // Rows whose label is blank are left out.
        return seen.values.filter { it.isNotBlank() }
    }

    /**
     * Fails with the current listing when no row has exactly this label.
     */
    private fun row(text: String) = scan { label(it) == text } ?: error("no row \"$text\" in ${listed()}")

    private fun tap(text: String) {
        row(text).performClick()
        AppHost.idle(200)
    }

    private fun back() {
        main.onBackPressed()
        AppHost.idle(500)
    }

    /** The stations listed once [count] of them are there. */
    private fun loaded(count: Int): List<String> {
        // listed(true) counts StationListItem rows only; menu rows are left out of the count.
        waitUntil { listed(true).size == count }
        return listed(true)
    }

    private fun type(text: String) {
        // Focuses the field and sets the text without pressing search; the rows filtered from the
        // typing are read after the 200 ms idle.
        main.findViewById<EditText>(R.id.etSearchInput).apply { requestFocus(); setText(text) }
        AppHost.idle(200)
    }

    // ---- job 1: the start's station sync ----

    @Test
    fun startLoadsGenresAndTop500FromTheDirectoryAndCachesThem() {
        main = AppHost.launchAccepted()
        // The first 25 entries of Top500 are what the sync is expected to load, cache and put in
        // the player bar.
        val top = directory("legacy/Top500?limit=0,25")
        waitUntil { Data.stations.map { it.stationName } == top }
        assertEquals(top, SharedPrefs.getCachedStations2020(main).map { it.name })
        assertEquals(listOf("Reggae", "Rock", "Electronic", "Jazz", "Pop", "Hip Hop", "Talk"),
            SharedPrefs.getCachedGenres(main)!!.genre.map { it.name })
        assertEquals(top[0], playerBarName())
    }

    @Test
    fun directoryDownFallsBackToTheCacheThenToTheBundledStations() {
        // With the server down and nothing cached, the bundled stations are used and the sync
        // stamp stays 0.
        AppHost.serverDown {
            main = AppHost.launchAccepted()
            AppHost.idle(1000)
            assertEquals(bundled, Data.stations.map { it.stationName })
            assertEquals(bundled[0], playerBarName())
            assertEquals(0L, Data.user.lastStationSync)
            AppHost.stop()
        }
        // The failed sync is retried on the next start, and its stations are cached.
        main = AppHost.launch()
        waitUntil { Data.user.lastStationSync > 0 }
        val cached = directory("legacy/Top500?limit=0,25")
        AppHost.stop()
        // A day later the directory is down: the cached stations are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25))
        AppHost.serverDown {
            main = AppHost.launch()
            AppHost.idle(3000)
            // The stations come from the cache of the second start, not from the bundled list.
            assertEquals(cached, Data.stations.map { it.stationName })
            assertEquals(cached[0], playerBarName())
        }
    }

    // ---- job 9: the station browser ----

    @Test
    fun genresLeadToSubGenresAndListTheDirectoryStationsBackStepsOut() {
        openStations()
        // The menu holds five fixed entries, then the cached genres in their cached order.
        val menu = listed()
        assertEquals(listOf(R.string.search_filter_my_favorites, R.string.search_filter_my_stations,
            R.string.menu_show_500, R.string.menu_play_random_station, R.string.genres).map { text(it) } +
            listOf("Reggae", "Rock", "Electronic", "Jazz", "Pop", "Hip Hop", "Talk"), menu)

        tap("Reggae")
        val showAll = text(R.string.menu_show_all, "Reggae")
        // A genre shows a back entry, Show all, a heading and its sub-genres.
        assertEquals(listOf(text(R.string.list_go_back, text(R.string.search_filter_jah_stations)), showAll,
            "Reggae genres", "Roots Reggae", "Dancehall", "Dub", "Ska", "Lovers Rock"), listed())
        tap(showAll)
        // Show all lists the first 15 stations of the genre query, and only 15 until Load more is
        // allowed.
        assertEquals(directory("station/advancedsearch?genre_id=1&limit=0,15"), loaded(15))
        // Load more is for pro users: others get the Get-Pro overlay.
        tap("Load more")
        assertTrue(shown(text(R.string.in_app_get_bro_load_station)))
        back()
        // Leaving the overlay keeps the 15 stations; none were added.
        assertEquals(15, listed(true).size)

        // Back steps out: to the genre, into a sub-genre and out again, then to the menu.
        back()
        tap("Dub")
        // A sub-genre may hold fewer than 15 stations, so the expected count is taken from the
        // directory's answer.
        val dub = directory("station/advancedsearch?genre_id=103&limit=0,15")
        assertEquals(dub, loaded(dub.size))
        back()
        assertTrue(listed().contains(showAll))
        back()
        assertEquals(menu, listed())
        // Re-tapping the stations tab in a list also leads back to the menu.
        tap(text(R.string.menu_show_500))
        loaded(15)
        AppHost.tap(R.id.tabStations, 200)
        assertEquals(menu, listed())
    }

    @Test
    fun typingFiltersLocallyAndSearchFindsStationsNonProByNameOnly() {
        openStations()
        // An own station whose name contains the search term, so the Your Stations group has an
        // entry.
        Data.user.userStations.add(UserStation("own-1", "My Dance Floor", "http://127.0.0.1:9/dance"))
        tap(text(R.string.menu_show_500))
        loaded(15)
        // Stars a station so that it also appears under Favorite Stations; the star has to be
        // visible before it is clicked.
        row("Yard Vibes Dancehall").findViewById<View>(R.id.llFavoriteContainer).apply { assertTrue(isShown) }.performClick()
        back()

        type("dance")
        // Local filtering groups its matches as favourites, own stations, stations and sub-genres,
        // so the same station can appear in more than one group.
        assertEquals(listOf("Favorite Stations", "Yard Vibes Dancehall", "Your Stations", "My Dance Floor", "Stations",
            "Yard Vibes Dancehall", "Pop Dance Party", "Riddim Lab Dancehall", "Sound Clash Dancehall",
            "Subgenres", "Dancehall"), listed())
        // A station is also found by the track it plays.
        type("Marcus Speaks")
        assertEquals(listOf("Stations", "Irie Roots Radio"), listed())
        type("Reggae")
        assertEquals(listOf("Stations", "One Drop Reggae FM", "Genres", "Reggae", "Subgenres", "Roots Reggae"), listed())

        // The directory also finds stations by genre; non-pro users see those named so only.
        main.findViewById<View>(R.id.btnSearchStations).performClick()
        val found = directory("station/advancedsearch?search=Reggae&limit=0,15")
        val named = found.filter { it.contains("Reggae", true) }
        assertEquals(named, loaded(named.size))
        // Pro users get all, and "load more" asks for the next page of the same term.
        Data.user.isBro = true
        type("Reggae")
        // The keyboard's search action runs the same search as the button.
        main.findViewById<EditText>(R.id.etSearchInput).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(found, loaded(15))
        tap("Load more")
        // Load more asks for the next page of the same term. The directory's answer for limit 0,30
        // holds 16 stations, and the list must show all of them.
        assertEquals(directory("station/advancedsearch?search=Reggae&limit=0,30"), loaded(16))
    }

    @Test
    fun searchNeedsThreeCharactersTunesNeedProAndNothingFoundShowsTheError() {
        openStations()
        val error = main.findViewById<View>(R.id.searchError)
        // The term must have three characters; " ab " fails that check and the error shows.
        type(" ab ")
        main.findViewById<View>(R.id.btnSearchStations).performClick()
        AppHost.idle(200)
        assertTrue(error.isShown)
        type("Riddim")
        // Typing a valid term hides the error again.
        assertFalse(error.isShown)
        main.findViewById<View>(R.id.btnSearchTunes).performClick()
        // Tune search is pro-only, so a non-pro user gets the Get-Pro overlay.
        AppHost.idle(500)
        assertTrue(shown(text(R.string.in_app_get_bro_search_tunes)))
        back()

        Data.user.isBro = true
        type("Riddim")
        main.findViewById<View>(R.id.btnSearchTunes).performClick()
        // A nowplaying query searches by the track a station plays; two stations match this term.
        assertEquals(directory("station/nowplaying?ct=Riddim&limit=0,15"), loaded(2))
        type("zzz")
        main.findViewById<View>(R.id.btnSearchStations).performClick()
        // Waits for the no-results headline, then checks that the message names the term.
        waitUntil { shown(text(R.string.search_no_results_sorry)) }
        assertTrue(shown(text(R.string.search_no_results_error, "zzz")))
    }

    @Test
    fun proUsersLoadMoreInPagesOfFifteenUntilTheLastPage() {
        openStations(pro = true)
        tap(text(R.string.menu_show_500))
        // Pages of 15 give 15, 30 and 45 stations, then a last page brings the total to 51, and no
        // Load more row follows it.
        assertEquals(directory("legacy/Top500?limit=0,15"), loaded(15))
        tap("Load more")
        loaded(30)
        tap("Load more")
        assertEquals(directory("legacy/Top500?limit=0,45"), loaded(45))
        tap("Load more")
        assertEquals(directory("legacy/Top500?limit=0,500"), loaded(51))
        assertEquals(null, scan { label(it) == "Load more" })
        // The second row reads Top 500.
        assertEquals("Top 500", listed()[1])
        // A last page with no stations ends the list too.
        type("session")
        main.findViewById<View>(R.id.btnSearchTunes).performClick()
        val tunes = directory("station/nowplaying?ct=session&limit=0,15")
        assertEquals(tunes, loaded(15))
        tap("Load more")
        // Waits until the spinner is gone and Load more has vanished; the list still holds only
        // the first 15 tunes.
        waitUntil { !main.findViewById<View>(R.id.pbLoadMore).isShown && scan { label(it) == "Load more" } == null }
        assertEquals(tunes, listed(true))
    }

    @Test
    fun tappingAStationPlaysItTheStarKeepsFavouritesAndRandomPlaysATop500Station() {
        // Emptied first, so the wait below sees the list that the random entry loads.
        Data.randomTop500 = listOf()
        openStations()
        tap(text(R.string.menu_show_500))
        loaded(15)
        tap("Classic Rock Highway")
        assertEquals("Classic Rock Highway", Data.currentStation.stationName)
        assertEquals("Classic Rock Highway", playerBarName())

        // Starring a station in the list adds it to the favourites; unstarring it there leaves the
        // empty-favourites headline.
        row("Techno Bunker").findViewById<View>(R.id.llFavoriteContainer).performClick()
        AppHost.idle(200)
        back()
        tap(text(R.string.search_filter_my_favorites))
        assertEquals(listOf("Techno Bunker"), listed(true))
        row("Techno Bunker").findViewById<View>(R.id.llFavoriteContainer).performClick()
        AppHost.idle(200)
        assertTrue(shown(text(R.string.search_empty_favourites_headline)))
        back()

        tap(text(R.string.menu_play_random_station))
        waitUntil { Data.randomTop500.isNotEmpty() }
        AppHost.idle(200)
        // The random entry loads 499 entries of Top500 and plays one of those very objects, which
        // is checked by identity.
        assertEquals(directory("legacy/Top500?limit=0,499"), Data.randomTop500.map { it.name })
        assertTrue(Data.randomTop500.any { it === Data.currentStation })
        assertEquals(Data.currentStation.stationName, playerBarName())
    }

    @Test
    fun typingUnicornPlaysItsSoundFliesTheUnicornAndAddsItToTheGrid() {
        val players = mutableListOf<MediaPlayer>()
        // Keeps the MediaPlayer itself, the listener's first parameter, so the check can look for
        // a SoundPlayer among them.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        openStations()
        // The word is only typed, without a search action.
        main.findViewById<EditText>(R.id.etSearchInput).apply { requestFocus(); setText("unicorn") }
        // Shown for its flight; this host runs the flight at once.
        assertTrue(main.findViewById<View>(R.id.ivUnicorn).isShown)
        AppHost.idle(200)
        assertTrue(players.any { (it as? SoundPlayer)?.sound == Data.uniCornSound })
        // Its sound is on one of the grid's pages now.
        AppHost.tap(R.id.tabSounds, 500)
        val pages = main.findViewById<RecyclerView>(R.id.rvPages)
        // Clicks each page indicator in turn and gathers the grid's texts from every page, because
        // the new sound may be on any page.
        val grid = (0 until pages.childCount).flatMap {
            pages.getChildAt(it).performClick()
            AppHost.idle(500)
            AppHost.visibleTexts(main.findViewById(R.id.rvSounds))
        }
        // The assertion message prints all the gathered texts if the title is missing.
        assertTrue(grid.toString(), grid.contains("\uD83E\uDD84"))
    }

    @Test
    fun backWhileAListLoadsStaysOnTheMenu() {
        openStations()
        val menu = listed()
        // Goes back without idling, while the list is still loading; after 2 s of idling the menu
        // must still be shown.
        row(text(R.string.menu_show_500)).performClick()
        main.onBackPressed()
        AppHost.idle(2000)
        assertEquals(menu, listed())
    }
}
