/*
 * A MainEvent subtype carrying one Float, y, fixed at construction.
 */
package de.miremex.android.main.events

class ActivateUniCorn(val y: Float) : MainEvent()
