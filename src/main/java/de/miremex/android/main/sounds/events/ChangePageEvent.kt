/*
 * Carries a page direction flag and an optional target page, null by default.
 */
package de.miremex.android.main.sounds.events

class ChangePageEvent(val pageRight: Boolean, val goToPage: Int? = null)
