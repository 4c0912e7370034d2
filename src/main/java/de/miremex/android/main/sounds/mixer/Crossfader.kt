/*
 * Draws a horizontal crossfader: a draggable handle (bgCrossfader) over a row of tick marks. The
 * handle's position is turned into a percent, stored in Data.faderPosition and posted over
 * EventBus as two volume events, one for radio and one for sounds. onDraw sets the drag limit
 * maxWidthX and then moves the handle back to the stored percent, so the drag clamp only has a
 * real range after the first draw. While the view is attached, a ShowFaderAnimationEvent starts a
 * blinking hint on the handle and one arrow, and touching the handle stops it.
 */
package de.miremex.android.main.sounds.mixer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.events.ShowFaderAnimationEvent
import de.miremex.android.main.getRadioVolumeInPercent
import de.miremex.android.main.getSoundVolumeInPercent
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.sounds.events.SoundPlayerUpdateVolumeEvent
import de.miremex.android.service.Data

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Crossfader @JvmOverloads constructor(
   context: Context,
   attrs:   AttributeSet? = null,
   defStyleAttr: Int = 0)
  : RelativeLayout(context, attrs, defStyleAttr), View.OnTouchListener
{
  // Which hint animation is running; animationState holds null when none is.
  enum class AnimationState {
    Radio, Sounds
  }

  // Kept as a Float so width / numberOfSteps divides without integer truncation.
  private val numberOfSteps = 20f

  // Rightmost x the handle's left edge may take: view width minus handle width, set in onDraw and
  // 0 before the first draw.
  private var maxWidthX = 0

  // Offset from the finger's rawX to the handle's x at ACTION_DOWN, so the handle keeps its grab
  // point. Example: handle x 100, finger 250 gives -150, and a later move to 300 puts the handle
  // at 150.
  private var xOnDragStart = 0f

  private var animationState: AnimationState? = null

  init {
    
    LayoutInflater.from(context).inflate(R.layout.view_cross_fader, this, true)
    // ViewGroups skip onDraw unless this is cleared, and without onDraw no ticks are drawn and
    // maxWidthX stays 0.
    setWillNotDraw(false)

    val crossfader = findViewById<LinearLayout>(R.id.bgCrossfader)
    crossfader.setOnTouchListener(this)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Registered only while attached, so fader events reach only a view that is on screen.
    EventBus.getDefault().register(this)
  }

  override fun onDetachedFromWindow() {
    EventBus.getDefault().unregister(this)
    super.onDetachedFromWindow()
  }

  override fun onTouch(view: View?, event: MotionEvent?): Boolean {
    
    when (event?.action) {
      MotionEvent.ACTION_MOVE -> {
        var nextX = event.rawX + xOnDragStart
        if (nextX < 0) {
          nextX = 0f
        } else if (nextX > maxWidthX) {
          nextX = maxWidthX.toFloat()
        }

        updateFaderPosition(nextX)
      }
      
      MotionEvent.ACTION_DOWN -> {
        val crossfader = findViewById<LinearLayout>(R.id.bgCrossfader)
        xOnDragStart = crossfader.x - event.rawX

        stopAnimation()
      }
      else -> {}
    }
    return false
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: ShowFaderAnimationEvent) {
    when (event.faderAnimation) {
      ShowFaderAnimationEvent.FaderAnimation.SOUNDS_QUIET -> startCrossFaderAnimation(AnimationState.Sounds)
      ShowFaderAnimationEvent.FaderAnimation.RADIO_QUIET -> startCrossFaderAnimation(AnimationState.Radio)
      else -> {}
    }
  }

  private fun startCrossFaderAnimation(animationState: AnimationState) {
    // A repeat of the running state is ignored so the blinking does not restart.
    if (this.animationState == animationState) {
      L.d("Dismiss crossfader animation, already running")
      return
    }
    // The hint of the other state is cleared first.
    stopAnimation()
    // Set after stopAnimation, because stopAnimation resets animationState to null.
    this.animationState = animationState
    if (animationState == AnimationState.Sounds) {
      findViewById<ImageView>(R.id.ivErrorArrowRadio)
          .startAnimation(AnimationUtils.loadAnimation(context, R.anim.sound_button_fade))
      findViewById<ImageView>(R.id.ivErrorArrowRadio).show()
    } else {
      findViewById<ImageView>(R.id.ivErrorArrowSounds)
          .startAnimation(AnimationUtils.loadAnimation(context, R.anim.sound_button_fade))
      findViewById<ImageView>(R.id.ivErrorArrowSounds).show()
    }
    findViewById<ImageView>(R.id.ivCrossfader)
        .startAnimation(AnimationUtils.loadAnimation(context, R.anim.sound_button_fade))
  }

  private fun stopAnimation() {
    animationState = null

    findViewById<ImageView>(R.id.ivCrossfader)?.clearAnimation()

    findViewById<ImageView>(R.id.ivErrorArrowSounds)?.clearAnimation()
    findViewById<ImageView>(R.id.ivErrorArrowSounds)?.hide()

    findViewById<ImageView>(R.id.ivErrorArrowRadio)?.clearAnimation()
    findViewById<ImageView>(R.id.ivErrorArrowRadio)?.hide()
  }

  private fun updateFaderPosition(newX: Float) {
    findViewById<LinearLayout>(R.id.bgCrossfader)
        .animate()
        .x(newX)
        .setDuration(0)
        .start()

    // Example: newX 150 with maxWidthX 300 gives 50.
    val faderPositionInPercent = Math.round(newX / maxWidthX * 100)
    Data.faderPosition = faderPositionInPercent

    // Both volumes come from the same percent, through getRadioVolumeInPercent and
    // getSoundVolumeInPercent.
    EventBus.getDefault().post(
        JahUpdateVolumeFromFader(
            getRadioVolumeInPercent(faderPositionInPercent)))
    EventBus.getDefault().post(
        SoundPlayerUpdateVolumeEvent(
            getSoundVolumeInPercent(faderPositionInPercent)))
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    val crossfaderWidth = findViewById<LinearLayout>(R.id.bgCrossfader).width

    // Recomputed on every draw, so a change in view or handle width is picked up.
    maxWidthX = width - crossfaderWidth

    // Ticks sit at stepSizeX * index for index 1 to 21; a width of 400 gives a step of 20 and
    // ticks from x 20 onward.
    val stepSizeX = width / numberOfSteps
    val centerY = height / 2
    val lineHeight = resources.getDimension(R.dimen.crossfader_volume_step_line_height)

    for (index in 1..(numberOfSteps + 1).toInt()) {
      val centerYBottom = centerY + lineHeight
      val xPosition = stepSizeX * index

      // The upper tick runs from centerY - 2 * lineHeight to centerY - lineHeight and the lower
      // from centerY + lineHeight down, leaving a gap of 2 * lineHeight around the center.
      paintLineOn(
          canvas,
          xPosition,
          centerY - (2 * lineHeight),
          lineHeight,
          R.color.jah_white)
      paintLineOn(
          canvas,
          xPosition,
          centerYBottom,
          lineHeight,
          R.color.jah_white)
    }

    // Restores the stored percent, e.g. 50 with maxWidthX 300 gives x 150; this also posts both
    // volume events on every draw.
    updateFaderPosition(Data.faderPosition * maxWidthX / 100f)
  }

  private fun paintLineOn(canvas: Canvas?, xPos: Float, yPos: Float, yLength: Float, color: Int) {
    // A new Paint is built for each line drawn.
    val drawPaint = Paint()
    drawPaint.color = ContextCompat.getColor(context, color)
    drawPaint.strokeWidth = resources.getDimension(R.dimen.crossfader_line_width)
    canvas?.drawLine(
        xPos,
        yPos,
        xPos,
        yPos + yLength,
        drawPaint)
  }
}
