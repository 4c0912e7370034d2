/*
 * Memberless type; MenuItem's overload shows the favourites label and count.
 */
package de.miremex.android.main.radio.ui

class ShowFavoriteStations
