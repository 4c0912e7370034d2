/*
 * An abstract base with no members, extended by the SoundEvent subtypes here.
 */
package de.miremex.android.main.sounds.events

abstract class SoundEvent()
