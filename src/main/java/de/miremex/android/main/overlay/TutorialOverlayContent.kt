/*
 * Shows one sound button so the user can try playing and stopping a sound. A tap posts a play
 * event and animates the button from where the finger went down, and a long press posts a stop
 * event and ends the animation. A touch listener records the last press position in a map, and the
 * click handler reads it afterwards. On creation, the animation is set to match whether the sound
 * manager reports the sound as playing.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import de.miremex.android.MainActivity
import de.miremex.android.R
import de.miremex.android.main.radio.player.ui.SoundButton
import de.miremex.android.main.sounds.JahSoundsManager
import de.miremex.android.main.sounds.events.JahSoundClickedEvent
import de.miremex.android.main.sounds.events.JahSoundStopClickedEvent
import de.miremex.android.main.sounds.grid.SoundPagerAdapter
import de.miremex.android.main.sounds.model.MireMexSound
import de.miremex.android.service.sounds.SoundPlayerManager
import org.greenrobot.eventbus.EventBus

/**
 * Full screen overlay content showing a tutorial sound button
 */
class TutorialOverlayContent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Only key 0 is used. It holds the most recent ACTION_DOWN point and stays empty until the
     * first touch.
     */
    private val touchCoordinates = HashMap<Int, SoundPagerAdapter.TouchPoint>()

    /**
     * Fallback used when JahSoundsManager.getFirstSound returns null.
     */
    private val uniCornSound = MireMexSound(-124, "Siren", R.raw.sfx_siren_razzz)

    /**
     * The context must be a MainActivity, or the cast throws. Returns null while the activity has
     * no service.
     */
    private fun getSoundsManager(): SoundPlayerManager? {
        return (context as MainActivity).service?.soundPlayerManager
    }

    init {

        LayoutInflater.from(context).inflate(R.layout.overlay_content_tutorial, this, true)

        val sound = JahSoundsManager.getFirstSound(context) ?: uniCornSound

        findViewById<SoundButton>(R.id.btnTutorialSoundButton).bind(
            sound,
            ContextCompat.getColor(context, R.color.jah_red),
            null,
            null
        )

        findViewById<SoundButton>(R.id.btnTutorialSoundButton).findViewById<View>(R.id.animationView).setOnClickListener {
            // Start button animation
            touchCoordinates[0]?.let {
                findViewById<SoundButton>(R.id.btnTutorialSoundButton).startPlayAnimation(
                    it,
                    ContextCompat.getColor(
                        context,
                        R.color.jah_red
                    )
                )
            }
            EventBus.getDefault().post(JahSoundClickedEvent(sound))
        }

        findViewById<SoundButton>(R.id.btnTutorialSoundButton).findViewById<View>(R.id.animationView).setOnLongClickListener {
            // Stop sound
            EventBus.getDefault().post(JahSoundStopClickedEvent(sound))

            // Stop button animation
            findViewById<SoundButton>(R.id.btnTutorialSoundButton).stopAnimation()

            // Returning true consumes the long press, so the click listener does not fire as well.
            true
        }

        // Remember touch coordinates
        findViewById<SoundButton>(R.id.btnTutorialSoundButton).findViewById<View>(R.id.animationView).setOnTouchListener { v, event ->

            event?.let { e ->
                if (e.action == MotionEvent.ACTION_DOWN) {
                    touchCoordinates[0] =
                        SoundPagerAdapter.TouchPoint(0, event.x, event.y)
                }
            }

            // Returning false leaves the event unconsumed, so the view's click and long-click
            // handling still runs after the point is recorded.
            return@setOnTouchListener false
        }

        // Set initial button animation; no touch was recorded yet, so it starts from (100, 100).
        if (getSoundsManager()?.isSoundPlaying(sound) == true) {
            (touchCoordinates[0] ?: SoundPagerAdapter.TouchPoint(0, 100f, 100f)).let {
                findViewById<SoundButton>(R.id.btnTutorialSoundButton).startPlayAnimation(
                    it,
                    ContextCompat.getColor(
                        context,
                        R.color.jah_red
                    )
                )
            }
        } else {
            // This branch also runs when the sound manager is null, because null == true is false.
            findViewById<SoundButton>(R.id.btnTutorialSoundButton).stopAnimation()
        }

    }

}
