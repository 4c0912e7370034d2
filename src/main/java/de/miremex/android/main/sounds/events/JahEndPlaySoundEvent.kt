/*
 * A SoundEvent holding a Sound and a soundsPlaying flag, compared by value.
 */
package de.miremex.android.main.sounds.events

import de.miremex.android.main.sounds.model.Sound

data class JahEndPlaySoundEvent(val sound: Sound, val soundsPlaying: Boolean) : SoundEvent()
