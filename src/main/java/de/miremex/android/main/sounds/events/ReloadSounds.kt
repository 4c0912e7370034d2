/*
 * A SoundEvent subtype with no fields; only its class carries information.
 */
package de.miremex.android.main.sounds.events

class ReloadSounds : SoundEvent()
