/*
 * A SoundEvent data class wrapping one Sound, compared by that Sound.
 */
package de.miremex.android.main.sounds.events

import de.miremex.android.main.sounds.model.Sound

data class DeleteSound(val sound: Sound) : SoundEvent()
