/*
 * A SoundEvent carrying a volume as an integer percentage.
 */
package de.miremex.android.main.sounds.events

data class SoundPlayerUpdateVolumeEvent(val volumePerCent: Int) : SoundEvent()
