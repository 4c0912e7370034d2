/*
 * Lists the display modes a station list can be in.
 */
package de.miremex.android.main.radio

enum class StationFilter {
    MainMenu, ShowGenreStations, Favorites, UserStations, Top500, EmptyError, SearchPlayingTunes, SearchStations
}
