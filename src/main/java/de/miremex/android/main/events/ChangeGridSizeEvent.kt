/*
 * Holds one Int, changeIndex, and does not extend MainEvent.
 */
package de.miremex.android.main.events

class ChangeGridSizeEvent(val changeIndex: Int)
