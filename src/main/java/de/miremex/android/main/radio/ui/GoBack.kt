/*
 * Value type carrying an optional Genre, null by default, and compared by that genre.
 */
package de.miremex.android.main.radio.ui

import de.miremex.android.api.model.Genre

data class GoBack(val genre: Genre? = null)
