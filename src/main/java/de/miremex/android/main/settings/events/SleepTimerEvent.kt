/*
 * Abstract base with no members, giving the three timer events one type.
 */
package de.miremex.android.main.settings.events

abstract class SleepTimerEvent
