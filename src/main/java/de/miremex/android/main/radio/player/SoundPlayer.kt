/*
 * Plays one Sound through BasePlayer. The constructor opens the sound's data and prepares it in a
 * blocking call, so building an instance does I/O. After prepare and after completion, the
 * callback receives the player and can read its state. BasePlayer's listeners start playback when
 * prepared and release the player when it ends.
 */
package de.miremex.android.main.radio.player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.events.ShowTextHintEvent
import de.miremex.android.main.sounds.model.MireMexSound
import de.miremex.android.main.sounds.model.Sound
import de.miremex.android.main.sounds.model.UserSound

import java.io.IOException

import org.greenrobot.eventbus.EventBus

class SoundPlayer(context: Context, val sound: Sound, private val callback: Callback? = null) : BasePlayer() {

    interface Callback {
        fun onSoundPlayerStateChange(player: SoundPlayer)
    }

    init {
        // Registers itself so BasePlayer's onPrepared and onCompletion handlers run.
        setOnPreparedListener(this)
        setOnCompletionListener(this)

        if (sound is MireMexSound) {
            // Reads the bundled raw resource by file descriptor offset and length, then closes the
            // descriptor; errors on this path are not caught.
            val fd = context.resources.openRawResourceFd(sound.rawResourceId)
            setDataSource(fd.fileDescriptor, fd.startOffset, fd.declaredLength)
            fd.close()
            prepare()
        } else if (sound is UserSound) {
            // If a user sound cannot be loaded, a hint is posted and the player stays unprepared.
            try {
                setDataSource(context, Uri.parse(sound.uriString))
                prepare()
            } catch (e: IOException) {
                EventBus.getDefault().post(ShowTextHintEvent(context.getString(R.string.hint_sound_not_found)))
            }
        }
    }

    /**
     * Rewinds to the start only while the sound is playing; otherwise it only logs.
     */
    fun playSound() {
        if (state.isPlaying()) {
            seekTo(0)
        } else {
            L.e("Play sound but SoundPlayer not playing")
        }
    }


    /**
     * Calls the callback after the parent has started playback, so it sees the updated state.
     */
    override fun onPrepared(player: MediaPlayer) {
        super.onPrepared(player)
        callback?.onSoundPlayerStateChange(this)
    }

    /**
     * The parent releases the player first, so the callback sees Released.
     */
    override fun onCompletion(player: MediaPlayer) {
        super.onCompletion(player)
        callback?.onSoundPlayerStateChange(this)
    }

}
