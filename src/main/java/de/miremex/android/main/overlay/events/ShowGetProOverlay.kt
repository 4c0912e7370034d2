/*
 * Overlay event whose title resource is chosen by the caller, carrying a
 * GetProVersionOverlayContent.Reason.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.main.overlay.GetProVersionOverlayContent

class ShowGetProOverlay(
    titleResource: Int,
    val reason: GetProVersionOverlayContent.Reason
) :
    OverlayEvent(titleResource)
