package de.miremex.android.service.radio.events.update

/**
 * Buffering update event of the underlying ExoPlayer.
 */
data class ExoPlayerBufferingEvent(val isBuffering: Boolean)
