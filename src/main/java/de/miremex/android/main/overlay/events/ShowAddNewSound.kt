/*
 * Overlay event for adding a sound, titled by a fixed string resource.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.R

class ShowAddNewSound : OverlayEvent(R.string.overlay_add_new_sound_title)
