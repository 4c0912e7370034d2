/*
 * Data-class overlay event whose title resource is taken from the given Legal's headlineId.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.main.overlay.LegalInfoOverlayContent

data class ShowLegal(val legal: LegalInfoOverlayContent.Legal) : OverlayEvent(legal.headlineId)
