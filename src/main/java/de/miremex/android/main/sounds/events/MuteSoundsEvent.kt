/*
 * A SoundEvent data class holding a single boolean mute flag.
 */
package de.miremex.android.main.sounds.events

data class MuteSoundsEvent(val mute: Boolean) : SoundEvent()
