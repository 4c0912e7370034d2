/*
 * Extends OverlayEvent and passes the rate-us title string resource id upward.
 */
package de.miremex.android.main.events

import de.miremex.android.R
import de.miremex.android.main.overlay.events.OverlayEvent

class ShowRateDialog : OverlayEvent(R.string.overlay_rate_us_title)
