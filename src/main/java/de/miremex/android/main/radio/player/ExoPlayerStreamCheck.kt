/*
 * Checks whether a stream URL can be played by running it silently in an ExoPlayer and reporting
 * the outcome to a callback. Success is reported when the player is ready and set to play; failure
 * is reported with the player error's message. The player is built and given this listener at
 * construction, and stop releases it, so each instance can run one check.
 */
package de.miremex.android.main.radio.player

import android.content.Context

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

import de.miremex.android.main.L

class ExoPlayerStreamCheck(private val context: Context, private val callback: StreamCheckCallback) : Player.EventListener {

    interface StreamCheckCallback {
        fun onStreamSuccessful(success: Boolean, message: String? = null)
    }

    /**
     * Registers this object as listener at creation, so every play call reports through the same
     * callback.
     */
    private var exoPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build().also { it.addListener(this) }

    fun play(url: String) {
        var mediaItem = MediaItem.fromUri(url)
        exoPlayer.setMediaItem(mediaItem)
        // Muted so the check makes no sound.
        exoPlayer.volume = 0f
        exoPlayer.prepare()
        exoPlayer.play()
    }

    /**
     * An IllegalStateException from stopping or releasing is only logged, so callers are not
     * interrupted.
     */
    fun stop() {
        try {
            exoPlayer.stop()
            exoPlayer.release()
        } catch(ex: IllegalStateException) {
            L.e("FIXME? -> ${ex.localizedMessage}")
        }

    }

    override fun onPlayerError(error: ExoPlaybackException) {
        callback.onStreamSuccessful(false, error.message)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // play() makes playWhenReady true, so reaching STATE_READY after it counts as success.
        if (playWhenReady && playbackState == Player.STATE_READY) {
            callback.onStreamSuccessful(true)
        }

    }

    /**
     * The remaining listener methods are empty because only errors and readiness affect the
     * result.
     */
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    override fun onSeekProcessed() {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onPositionDiscontinuity(reason: Int) {

    }

}
