/*
 * Notifies a listener when sound edit mode turns on or off.
 */
package de.miremex.android.main.sounds

interface EditSoundModeCallbacks {
    fun onToggleEditMode(isInEditMode: Boolean)
}
