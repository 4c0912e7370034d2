/*
 * A data class MainEvent holding one message, so events with equal messages compare equal.
 */
package de.miremex.android.main.events

data class ShowTextHintEvent(val message: String) : MainEvent()
