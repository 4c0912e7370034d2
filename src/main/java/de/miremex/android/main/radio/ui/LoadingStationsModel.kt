/*
 * Holds the text that LoadingStationsItem formats into its loading_stations headline.
 */
package de.miremex.android.main.radio.ui

data class LoadingStationsModel(val text: String)
