package de.miremex.android.service.radio.events.update

import de.miremex.android.service.radio.RadioPlayerManager
import de.miremex.android.service.radio.model.BaseStation

/**
 * This class is used when the playing state of the ExoPlayer changes.
 */
class ExoPlayerStateChangeEvent(val state: RadioPlayerManager.RadioState, val station: BaseStation)
