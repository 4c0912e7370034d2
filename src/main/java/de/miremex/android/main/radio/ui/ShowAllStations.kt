/*
 * Wraps a Genre; MenuItem reads its decoded name and count.
 */
package de.miremex.android.main.radio.ui

import de.miremex.android.api.model.Genre

data class ShowAllStations(val genre: Genre)
