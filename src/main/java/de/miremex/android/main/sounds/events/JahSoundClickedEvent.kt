/*
 * A SoundEvent data class wrapping one Sound; equality compares that Sound.
 */
package de.miremex.android.main.sounds.events

import de.miremex.android.main.sounds.model.Sound

data class JahSoundClickedEvent(val sound: Sound) : SoundEvent()
