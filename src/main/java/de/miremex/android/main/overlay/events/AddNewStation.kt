/*
 * Overlay event for the add-new-station overlay, with its own title resource.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.R

class AddNewStation : OverlayEvent(R.string.menu_add_new_station)
