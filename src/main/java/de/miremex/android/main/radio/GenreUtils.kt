/*
 * Builds the mixed item lists a radio list shows: navigation entries, section headers, genres,
 * stations and ad placeholders. Genres come from the Genrelist given at construction, while
 * stations and user data are read from Data on every call, so results reflect Data at call time.
 * Every public list builder except filterStationName ends in insertAdViews. isAllPress decides
 * whether the user, favorite and search lists get headers, back entries and genre results.
 */
package de.miremex.android.main.radio

import android.content.Context

import de.miremex.android.R
import de.miremex.android.api.model.Genre
import de.miremex.android.api.model.Genrelist
import de.miremex.android.api.model.Station
import de.miremex.android.main.radio.ui.GoBack
import de.miremex.android.main.radio.ui.LoadMoreStations
import de.miremex.android.main.radio.ui.PlayRandomStation
import de.miremex.android.main.radio.ui.SectionModel
import de.miremex.android.main.radio.ui.ShowAllStations
import de.miremex.android.main.radio.ui.ShowFavoriteStations
import de.miremex.android.main.radio.ui.ShowTop500Stations
import de.miremex.android.main.radio.ui.ShowUserStations
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.service.Data
import de.miremex.android.service.radio.model.AdViewStation

class GenreUtils(private val genreList: Genrelist) {
    /**
     * Top-level genres are those whose parentid is 0.
     */
    private val mainGenres = genreList.genre.filter {
        it.parentid == 0L
    }

    /**
     * Collects only the direct children of main genres; deeper nesting levels are not gathered.
     */
    private val subGenres = mutableListOf<Genre>()

    /**
     * Fills subGenres once here, so each later search reuses the same list.
     */
    init {
        mainGenres.forEach { genre ->
            genre.genrelist?.let { subGenres.addAll(it.genre) }
        }
    }

    /**
     * Four fixed entries, then a Genres header and the main genres: with 5 main genres that makes
     * 10 items, too few for any ad to be inserted.
     */
    fun getMainMenuItems(context: Context) = mutableListOf<Any>().apply {
        add(ShowFavoriteStations())
        add(ShowUserStations())
        add(ShowTop500Stations())
        add(PlayRandomStation())
        add(SectionModel(context.getString(R.string.genres)))
        addAll(mainGenres)
    }.insertAdViews()


    /**
     * Lists only the direct subgenres of genre; a genre with no genrelist yields just the three
     * leading entries.
     */
    fun getGenreItems(genre: Genre) = mutableListOf<Any>().apply {
        add(GoBack())
        add(ShowAllStations(genre))
        add(SectionModel("${genre.nameDecoded} genres"))
        genre.genrelist?.genre?.forEach { add(it) }
    }.insertAdViews()


    fun getAllStations(context: Context) = mutableListOf<Any>().apply {
        addAll(Data.stations)
    }.insertAdViews()


    /**
     * A non-null genre adds a genre-bound LoadMoreStations, and the Top500 and both search filters
     * add LoadMoreStations(null), so a genre list under one of those filters ends with both
     * entries.
     */
    fun getStations(section: String, genre: Genre?, filter: StationFilter) =
        mutableListOf<Any>().apply {
            add(GoBack(genre))

            add(SectionModel(section))
            addAll(Data.loadedStations)
            genre?.let {
                add(LoadMoreStations(it))
            }

            // Every other filter adds no extra entry.
            when (filter) {
                StationFilter.Top500, StationFilter.SearchPlayingTunes, StationFilter.SearchStations -> {
                    add(LoadMoreStations(null))
                }
                else -> {
                }
            }
        }.insertAdViews()


    /**
     * The back entry and header appear only when isAllPress() is true; otherwise the list holds
     * just the user stations.
     */
    fun getUserStations() = mutableListOf<Any>().apply {
        if (isAllPress()) {
            add(GoBack())
            add(SectionModel("Your Stations"))
        }
        addAll(Data.user.userStations)
    }.insertAdViews()

    /**
     * Same shape as getUserStations, built over favoriteShoutcastStation.
     */
    fun getFavoriteStations() = mutableListOf<Any>().apply {
        if (isAllPress()) {
            add(GoBack())
            add(SectionModel("Favorite Stations"))
        }
        addAll(Data.user.favoriteShoutcastStation)
    }.insertAdViews()


    /**
     * Matching ignores case, and an empty searchTerm matches every name. Sections come in a fixed
     * order: favorites, user stations, stations, then genres. A header is added only when its
     * section has matches.
     */
    fun filterList(searchTerm: String) = mutableListOf<Any>().apply {
        val filteredFavoriteStations =
            Data.user.favoriteShoutcastStation.filter { it.name.contains(searchTerm, true) }
        if (filteredFavoriteStations.isNotEmpty()) {
            add(SectionModel("Favorite Stations"))
            addAll(filteredFavoriteStations)
        }

        val filteredUserStations =
            Data.user.userStations.filter { it.name.contains(searchTerm, true) }
        if (filteredUserStations.isNotEmpty()) {
            add(SectionModel("Your Stations"))
            addAll(filteredUserStations)
        }


        // A station matches on its name or on its current title; a null title counts as no match.
        val filteredStations = Data.stations.filter {
            it.stationName.contains(searchTerm, true) || it.getCurrentTitle()?.contains(
                searchTerm,
                true
            ) == true
        }
        val filteredLoadedStations = Data.loadedStations.filter {
            it.stationName.contains(searchTerm, true) || it.getCurrentTitle()?.contains(
                searchTerm,
                true
            ) == true
        }
        // Loaded stations come first; a station present in both sources appears twice.
        val combinedStations = filteredLoadedStations + filteredStations
        if (combinedStations.isNotEmpty()) {
            if(isAllPress()) {
                add(SectionModel("Stations"))
            }
            addAll(
                combinedStations
            )
        }


        // Genre and subgenre matches use nameDecoded and are left out entirely unless isAllPress()
        // is true.
        if (isAllPress()) {
            val filteredGenres = mainGenres.filter { it.nameDecoded.contains(searchTerm, true) }
            if (filteredGenres.isNotEmpty()) {
                add(SectionModel("Genres"))
                addAll(filteredGenres)
            }

            val filteredSubgenres = subGenres.filter { it.nameDecoded.contains(searchTerm, true) }
            if (filteredSubgenres.isNotEmpty()) {
                add(SectionModel("Subgenres"))
                addAll(filteredSubgenres)
            }
        }
    }.insertAdViews()


    /**
     * Adds an AdViewStation before each item whose index is a nonzero multiple of 14. A 30-item
     * list gets ads before items 14 and 28 and grows to 32. An empty list stays empty.
     */
    private fun MutableList<Any>.insertAdViews(): MutableList<Any> {
        // Returns the same list instance here; the other branch builds a new list.
        if (Data.user.isBro) {
            return this
        } else {
            val listWithAdViews = mutableListOf<Any>()
            forEachIndexed { index, item ->
                if (index > 0 && index % 14 == 0) {
                    listWithAdViews.add(
                        AdViewStation()
                    )
                }
                listWithAdViews.add(item)
            }
            return listWithAdViews
        }
    }

    /**
     * Filters only the passed list by name, ignoring case, and adds no sections or ads.
     */
    fun filterStationName(searchTerm: String, stations: List<Station>) = stations.filter { it.stationName.contains(searchTerm, true) }

}
