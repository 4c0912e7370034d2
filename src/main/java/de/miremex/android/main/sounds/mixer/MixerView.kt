/*
 * Inflates the mixer layout and drives two hold-to-mute buttons, one for sound effects and one for
 * the radio. Touching a mute button posts a mute event with true on press and with false on
 * release or cancel, so muting lasts only while the finger is down. Main-thread subscriptions to
 * player buffering, player state and sound events swap each button between its idle image and its
 * mute image.
 */
package de.miremex.android.main.sounds.mixer

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.sounds.events.JahEndPlaySoundEvent
import de.miremex.android.main.sounds.events.JahStartPlaySoundEvent
import de.miremex.android.main.sounds.events.MuteSoundsEvent
import de.miremex.android.main.sounds.events.SoundEvent
import de.miremex.android.service.radio.RadioPlayerManager
import de.miremex.android.service.radio.events.actions.JahMuteRadioEvent
import de.miremex.android.service.radio.events.update.ExoPlayerBufferingEvent
import de.miremex.android.service.radio.events.update.ExoPlayerStateChangeEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MixerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        RelativeLayout(context, attrs, defStyleAttr), View.OnTouchListener {

    init {
        // Attaching to this view makes the inflated views children of MixerView, so the later
        // findViewById calls on this view can find them.
        val v = LayoutInflater.from(context).inflate(R.layout.view_mixer, this, true)
        // Only the two mute images get this listener, so onTouch only ever sees these two ids.
        v.findViewById<ImageView>(R.id.ivSoundVolumeMute).setOnTouchListener(this)
        v.findViewById<ImageView>(R.id.ivRadioVolumeMute).setOnTouchListener(this)
    }

    /**
     * De- and activate mute button for radio dependent on buffering state of radio stream
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ExoPlayerBufferingEvent) {
        // The radio mute button shows only while the stream is not buffering, and a later state
        // change event can override this.
        showRadioMuteButton(!event.isBuffering)
    }

    /**
     * De- and activate mute button for radio dependent on status of playback state
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ExoPlayerStateChangeEvent) {
        // Any state other than Playing hides the radio mute button, so buffering events and state
        // events each set it and the most recent one decides.
        showRadioMuteButton(event.state is RadioPlayerManager.RadioState.Playing)
    }

    /**
     * Update mute button for sound effects
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SoundEvent) {
        // Other SoundEvent subtypes match no branch and leave the button unchanged.
        when(event) {
            is JahStartPlaySoundEvent -> updateSoundMuteButton(event.soundsPlaying)
            is JahEndPlaySoundEvent -> updateSoundMuteButton(event.soundsPlaying)
        }
    }

    /**
     * Update mute button for sound effects
     */

    private fun updateSoundMuteButton(soundsPlaying: Boolean) {
        L.d("Update sound mute button to is playing " + soundsPlaying)
        // While any sound plays, the mute image replaces the idle one; otherwise the idle image
        // comes back.
        if(soundsPlaying) {
            hide(findViewById(R.id.ivSoundVolumeIdle))
            show(findViewById(R.id.ivSoundVolumeMute))
        } else {
            show(findViewById(R.id.ivSoundVolumeIdle))
            hide(findViewById(R.id.ivSoundVolumeMute))
            // Clearing the pressed state keeps the hidden button from reappearing with its pressed
            // look when sounds play again.
            findViewById<ImageView>(R.id.ivSoundVolumeMute).isPressed = false
        }
    }

    /**
     * Handle touch events for mute buttons
     */

    override fun onTouch(view : View, event: MotionEvent?): Boolean {
        // A null event matches no branch and falls through to return false.
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if(view.id == R.id.ivSoundVolumeMute) {
                    view.isPressed = true
                    EventBus.getDefault().post(MuteSoundsEvent(true))
                }
                else if (view.id == R.id.ivRadioVolumeMute) {
                    view.isPressed = true
                    EventBus.getDefault().post(JahMuteRadioEvent(true))
                }
                // Consuming ACTION_DOWN is needed so the view keeps receiving the matching UP or
                // CANCEL that posts the unmute event.
                return true
            }
            // CANCEL is treated like UP so a gesture taken over by a parent still ends the mute.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if(view.id == R.id.ivSoundVolumeMute) {
                    view.isPressed = false
                    EventBus.getDefault().post(MuteSoundsEvent(false))
                }
                else if (view.id == R.id.ivRadioVolumeMute) {
                    EventBus.getDefault().post(JahMuteRadioEvent(false))
                    view.isPressed = false
                }
                return true
            }

        }

        return false
    }

    /**
     * Handle visibility status for radio mute button depending on buffering state and play status
     */

    private fun showRadioMuteButton(visible: Boolean) {
        if(visible) {
            hide(findViewById(R.id.ivRadioVolumeIdle))
            show(findViewById(R.id.ivRadioVolumeMute))
        } else {
            show(findViewById(R.id.ivRadioVolumeIdle))
            hide(findViewById(R.id.ivRadioVolumeMute))
            // As with the sound button, the pressed look is reset whenever the radio button is
            // hidden.
            findViewById<ImageView>(R.id.ivRadioVolumeMute).isPressed = false
        }
    }

}
