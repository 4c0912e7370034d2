/*
 * Draws a player control in one of three forms chosen by a RadioPlayerManager.RadioState: a
 * progress bar with the buffering image while Preparing, a pause button with an animated playing
 * image while Playing, and a play button for any other state. The layout is inflated once in init.
 * After that, bind is called with each new state. It first calls hide on all four child views and
 * drops the playing animation, then shows only what the state needs, so the result depends on the
 * latest state alone and not on the states before it.
 */
package de.miremex.android.main.radio.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import de.miremex.android.R
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.service.radio.RadioPlayerManager

class PlayPauseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_player_play_pause_button, this, true)
    }

    fun bind(newState: RadioPlayerManager.RadioState) {
        findViewById<ImageButton>(R.id.ivPlayPauseButton).hide()
        findViewById<ImageView>(R.id.ivPlaying).hide()
        // Clearing the animation means one started by an earlier Playing bind does not stay
        // attached to ivPlaying once the state changes.
        findViewById<ImageView>(R.id.ivPlaying).animation = null
        findViewById<ProgressBar>(R.id.progressBar).hide()
        findViewById<ImageView>(R.id.ivBufferingPause).hide()

        when {
            newState is RadioPlayerManager.RadioState.Preparing -> {
                findViewById<ProgressBar>(R.id.progressBar).show()
                findViewById<ImageView>(R.id.ivBufferingPause).show()
            }
            newState is RadioPlayerManager.RadioState.Playing -> {
                findViewById<ImageButton>(R.id.ivPlayPauseButton).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.baseline_pause_circle_outline_24
                    )
                )
                findViewById<ImageButton>(R.id.ivPlayPauseButton).show()
                // Each Playing bind loads and starts a fresh animation, so two Playing binds in a
                // row restart it.
                findViewById<ImageView>(R.id.ivPlaying).startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.fade_in_fade_out_animation
                    )
                )
                findViewById<ImageView>(R.id.ivPlaying).show()
            }
            else -> {
                findViewById<ImageButton>(R.id.ivPlayPauseButton).setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.baseline_play_circle_outline_24
                    )
                )
                findViewById<ImageButton>(R.id.ivPlayPauseButton).show()
            }
        }
    }

}
