/*
 * Base overlay event holding title and close-label string resources, both with defaults.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.R

abstract class OverlayEvent(
    val titleResource: Int = R.string.app_name,
    val closeResource: Int = R.string.general_close
)
