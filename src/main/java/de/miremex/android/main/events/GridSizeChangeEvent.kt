/*
 * Bundles a new value with its min, max and page count, without extending MainEvent.
 */
package de.miremex.android.main.events

class GridSizeChangeEvent(val newValue: Int, val minValue: Int, val maxValue: Int, val numberOfPages: Int)
