/*
 * Overlay event for the sleep timer, titled by a fixed string resource.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.R

class EditSleepTimer : OverlayEvent(R.string.dialog_set_timer_title)
