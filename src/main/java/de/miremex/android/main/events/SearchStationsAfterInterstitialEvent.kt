/*
 * Holds just a success Boolean and, unlike MainEvent subtypes, extends nothing.
 */
package de.miremex.android.main.events

class SearchStationsAfterInterstitialEvent(val success: Boolean)
