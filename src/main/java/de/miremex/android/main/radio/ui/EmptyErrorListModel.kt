/*
 * Holds the headline and body text that LoadingStationsItem shows for an empty or error list.
 */
package de.miremex.android.main.radio.ui

data class EmptyErrorListModel(val headline: String, val text: String)
