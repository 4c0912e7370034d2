/*
 * Custom view for one tile in a sound grid: the constructor inflates R.layout.sound_button, bind
 * or bindAddNewSound fill it, and startPlayAnimation and stopAnimation drive a fade while it
 * plays. Each bind path first clears tagContainer and the animationView background, so a recycled
 * tile keeps nothing from its previous sound. The `sound` field set by the binds is read later by
 * updateText, updateTags and startPlayAnimation, so it must be set before those run. Under
 * isYoPress the tile uses stacked title TextViews and tags; otherwise it draws radial gradients on
 * backgroundView and animationView.
 */
package de.miremex.android.main.radio.player.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.miremex.android.R
import de.miremex.android.main.getDeviceWidth
import de.miremex.android.main.measureWidth
import de.miremex.android.main.sounds.grid.SoundPagerAdapter
import de.miremex.android.main.sounds.model.Sound
import de.miremex.android.main.theme.isYoPress
import de.miremex.android.service.Data

class SoundButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * bind sets this and bindAddNewSound clears it. When it is null, startPlayAnimation uses an
     * empty name and tags get no text.
     */
    private var sound: Sound? = null
    private var taglist: SoundPagerAdapter.TagList? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.sound_button, this, true)
        // Turns off clipping so children, such as rotated tags, can draw beyond this view's
        // padding and bounds.
        if(isYoPress()) {
            clipToPadding = false
            clipChildren = false
        }
    }

    /**
     * Resets `sound`, the tags and the outline title first, so nothing of the last bound sound
     * stays.
     */
    fun bindAddNewSound(mainColor: Int) {
        sound = null
        findViewById<FrameLayout>(R.id.tagContainer).removeAllViews()
        findViewById<TextView>(R.id.tvSoundTitleOutline).text = null
        findViewById<View>(
            R.id.animationView
        ).clearAnimation()
        findViewById<View>(R.id.animationView).background = null
        createBackground(mainColor)
        val tvSoundTitle = findViewById<TextView>(R.id.tvSoundTitle)
        // The plus title keeps its current typeface and always uses the jah_black color.
        updateText("+", tvSoundTitle, null, ContextCompat.getColor(context, R.color.jah_black))

    }

    fun bind(sound: Sound, mainColor: Int, typeface: Typeface?, tagList: SoundPagerAdapter.TagList?) {
        // This is assigned before any updateText call, because updateText compares `sound` with
        // Data.uniCornSound.
        this.sound = sound
        findViewById<FrameLayout>(R.id.tagContainer).removeAllViews()
        findViewById<View>(R.id.animationView).clearAnimation()
        findViewById<View>(R.id.animationView).background = null
        val text = sound.name
        createBackground(mainColor)
        // Four stacked TextViews are set here: the main title in mainColor, an emptied highlight,
        // a jah_black outline and the animated outline, whose color is left unchanged. Tags are
        // added only in this branch.
        if(isYoPress()) {
            var tvSoundTitle = findViewById<TextView>(R.id.tvSoundTitle)
            updateText(text, tvSoundTitle, typeface, mainColor)
            tvSoundTitle = findViewById(R.id.tvTitleHighlight)
            updateText("", tvSoundTitle, typeface, null)
            tvSoundTitle = findViewById(R.id.tvSoundTitleOutline)
            updateText(text, tvSoundTitle, typeface, ContextCompat.getColor(context, R.color.jah_black))
            tvSoundTitle = findViewById<TextView>(R.id.tvSoundTitleOutlineAnimated)
            updateText(text, tvSoundTitle, typeface, null)
            updateTags(tagList)
        } else {
            val tvSoundTitle = findViewById<TextView>(R.id.tvSoundTitle)
            updateText(text, tvSoundTitle, null, ContextCompat.getColor(context, R.color.jah_black))
        }
    }

    private fun updateText(text: String, textView: TextView, typeface: Typeface?, color: Int?) {
        color?.let {
            textView.setTextColor(it)
        }
        typeface?.let {
            textView.typeface = it
        }
        // Allows one line per space-separated word, so "Big Bass Drop" gives maxLines 3. An empty
        // string still splits into one part, so it gives maxLines 1.
        textView.maxLines = text.split(" ").size
        // For the sound equal to Data.uniCornSound, the given text is ignored and a fixed string
        // is shown.
        if(sound == Data.uniCornSound) {
            textView.text = "\uD83E\uDD84"
        } else if(text.split(" ").size == 2) {
            textView.text = text.replace(" ", " ")
        } else {
            textView.text = text
        }
    }

    /**
     * Undoes both kinds of startPlayAnimation: the gradient on animationView and the faded
     * highlight and animated outline texts.
     */
    fun stopAnimation() {
        findViewById<View>(R.id.animationView).clearAnimation()
        findViewById<View>(R.id.animationView).background = null
        findViewById<TextView>(R.id.tvTitleHighlight).clearAnimation()
        findViewById<TextView>(R.id.tvTitleHighlight).text = null
        findViewById<TextView>(R.id.tvSoundTitleOutlineAnimated).clearAnimation()
        findViewById<TextView>(R.id.tvSoundTitleOutlineAnimated).text = null
    }


    /**
     * Under isYoPress, the highlight and the animated outline get the current sound name and each
     * runs its own sound_button_fade. Otherwise the fade runs on a gradient centered at the touch
     * point.
     */
    fun startPlayAnimation(point: SoundPagerAdapter.TouchPoint, mainColor: Int) {
        if(isYoPress()) {
            val text = sound?.name ?: ""
            updateText(text, findViewById<TextView>(R.id.tvTitleHighlight), null, null)
            findViewById<TextView>(R.id.tvTitleHighlight).startAnimation(AnimationUtils.loadAnimation(context, R.anim.sound_button_fade))
            updateText(text, findViewById<TextView>(R.id.tvSoundTitleOutlineAnimated), null, null)
            findViewById<TextView>(R.id.tvSoundTitleOutlineAnimated).startAnimation(AnimationUtils.loadAnimation(context, R.anim.sound_button_fade))
        } else {
            updateTouchGradient(mainColor, point.x, point.y)
            findViewById<View>(R.id.animationView).startAnimation(AnimationUtils.loadAnimation(context, R.anim.sound_button_fade))
        }
    }

    /**
     * Adds one styled TextView for each tag whose x is not negative. It does not clear
     * tagContainer, which bind does beforehand, and each tag shows the bound sound's name.
     */
    fun updateTags(tagList: SoundPagerAdapter.TagList?) {
        taglist = tagList
        tagList?.let {
        it.list.let {
            it.forEach {
                if(it.x >= 0) {
                    val tag = TextView(context, null, 0, R.style.ButtonTagStyle)
                    tag.typeface = it.font
                    tag.setTextColor(it.color)
                    tag.rotation = it.rotation.toFloat()
                    sound?.name?.let { tag.text = it }
                    // Centers the tag horizontally on its x: a tag at x 100 that measures 40 wide
                    // starts at 80.
                    tag.x = it.x - measureWidth(tag) / 2
                    tag.y = it.y
                    findViewById<FrameLayout>(R.id.tagContainer).addView(tag)
                }
            }
        }
        }
    }

    /**
     * Builds a radial gradient from transparent through mainColor back to transparent, with its
     * center given as fractions of the view size.
     */
    private fun updateTouchGradient(mainColor: Int, x: Float, y: Float) {
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(ContextCompat.getColor(context, android.R.color.transparent), mainColor, ContextCompat.getColor(context, android.R.color.transparent))
        )

        gradientDrawable.gradientType = GradientDrawable.RADIAL_GRADIENT
        gradientDrawable.gradientRadius = (this.width * 3).toFloat()
        // For example, width 200, height 200 and a touch at (50, 100) give center (0.25, 0.5) and
        // radius 600.
        gradientDrawable.setGradientCenter((x / this.width), (y / height))
        findViewById<View>(R.id.animationView).background = gradientDrawable
    }


    private fun createBackground(mainColor: Int) {
        // Under isYoPress no gradient is drawn, and backgroundView keeps whatever it had.
        if(isYoPress()) return
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(mainColor, ContextCompat.getColor(context, R.color.jah_black))
        )

        gradientDrawable.gradientType = GradientDrawable.RADIAL_GRADIENT
        // Before layout the width is 0, so the radius falls back to device width integer-divided
        // by Data.user.columnRowCount: 1080 and 3 give 360, so the radius is 540.
        val buttonWidth = if (this.width == 0) getDeviceWidth(context) / Data.user.columnRowCount else this.width
        gradientDrawable.gradientRadius = buttonWidth * 1.5f
        findViewById<View>(R.id.backgroundView).background = gradientDrawable
    }

}
