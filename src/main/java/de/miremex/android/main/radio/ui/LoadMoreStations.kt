/*
 * Value type carrying a nullable Genre; as a data class it compares by that genre.
 */
package de.miremex.android.main.radio.ui

import de.miremex.android.api.model.Genre

data class LoadMoreStations(val genre: Genre?)
