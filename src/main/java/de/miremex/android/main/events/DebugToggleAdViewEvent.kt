/*
 * A MainEvent carrying one Boolean, debugToggle, set when it is built.
 */
package de.miremex.android.main.events

class DebugToggleAdViewEvent(val debugToggle: Boolean) : MainEvent()
