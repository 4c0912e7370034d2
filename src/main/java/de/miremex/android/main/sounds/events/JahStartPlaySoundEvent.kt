/*
 * Same fields as JahEndPlaySoundEvent: a Sound plus a soundsPlaying flag.
 */
package de.miremex.android.main.sounds.events

import de.miremex.android.main.sounds.model.Sound

data class JahStartPlaySoundEvent(val sound: Sound, val soundsPlaying: Boolean) : SoundEvent()
