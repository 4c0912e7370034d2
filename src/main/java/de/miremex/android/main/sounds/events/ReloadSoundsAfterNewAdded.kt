/*
 * Has no fields and no supertype but Any, unlike ReloadSounds.
 */
package de.miremex.android.main.sounds.events

class ReloadSoundsAfterNewAdded
