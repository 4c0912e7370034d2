/*
 * Data-free SleepTimerEvent subtype, distinguished from its siblings only by class.
 */
package de.miremex.android.main.settings.events

class UpdateSleepTimer : SleepTimerEvent()
