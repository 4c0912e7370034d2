/*
 * Memberless type; MenuItem has a bind overload taking it.
 */
package de.miremex.android.main.radio.ui

class SearchPlayingItem
