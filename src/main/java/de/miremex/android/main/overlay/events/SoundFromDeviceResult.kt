/*
 * Holds an optional Uri and an optional error message, both null by default; it does not extend
 * OverlayEvent.
 */
package de.miremex.android.main.overlay.events

import android.net.Uri

class SoundFromDeviceResult(val uri: Uri? = null, val error: String? = null)
