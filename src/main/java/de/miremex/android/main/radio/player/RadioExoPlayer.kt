/*
 * Plays radio streams through an ExoPlayer set up for music playback. Once stop has run, the
 * player reference is null and every call becomes a no-op through safe calls.
 */
package de.miremex.android.main.radio.player

import android.content.Context

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes

class RadioExoPlayer(private val context: Context) {

    private var exoPlayer: SimpleExoPlayer? = SimpleExoPlayer.Builder(context).build()

    init {
        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build()
        // The true argument lets ExoPlayer handle audio focus for these media attributes.
        exoPlayer?.setAudioAttributes(audioAttributes, true)
        // Set once here, so each play starts the stream as soon as it is prepared.
        exoPlayer?.playWhenReady = true

    }

    fun addListener(listener: Player.EventListener) {
        exoPlayer?.addListener(listener)
    }

    fun play(url: String) {
        var mediaItem = MediaItem.fromUri(url)
        exoPlayer?.setMediaItem(mediaItem)
        exoPlayer?.prepare()
        exoPlayer?.play()
    }

    /**
     * Reads as 0 after stop, and setting it then has no effect.
     */
    var volume: Float
        get() = exoPlayer?.volume ?: 0f
        set(radioPlayerVolume) {
        exoPlayer?.volume = radioPlayerVolume
    }

    fun stop() {
        // Stops and releases the player, so a later play() needs a new RadioExoPlayer.
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
    }
}
