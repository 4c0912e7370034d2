/*
 * Supplies colors, fonts, drawables and rotation angles for themed views, picked either by a
 * position index or at random. Every palette is built from resources once, when the object is
 * constructed, so each instance holds every listed font and color already loaded. The
 * position-based getters wrap the index with modulo, so any non-negative position maps into its
 * list. The random getters go through rand, with the list size as the exclusive upper bound.
 */
package de.miremex.android.main.theme

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import de.miremex.android.R
import de.miremex.android.main.L
import java.util.Random

class ThemeFonts(val context: Context) {
  val defaultColor = ContextCompat.getColor(context, android.R.color.black)
  /**
   * ResourcesCompat.getFont returns a nullable Typeface, so this font and every element of the
   * font lists below may be null.
   */
  val defaultFont = ResourcesCompat.getFont(context, R.font.luckiest_guy)
  private val defaultColors = listOf(
    ContextCompat.getColor(context, R.color.jah_red),
    ContextCompat.getColor(context, R.color.jah_yellow),
    ContextCompat.getColor(context, R.color.jah_green)
  )
  private val rainbowColors = listOf(
    ContextCompat.getColor(context, R.color.all_red),
    ContextCompat.getColor(context, R.color.all_orange),
    ContextCompat.getColor(context, R.color.all_yellow),
    ContextCompat.getColor(context, R.color.all_green),
    ContextCompat.getColor(context, R.color.all_blue),
    ContextCompat.getColor(context, R.color.all_purple),
    ContextCompat.getColor(context, R.color.all_pink)
  )
  /**
   * The yellow and green entries come from different resources than the ones in rainbowColors, so
   * the two lists agree by index only in the other five slots.
   */
  private val rainbowGenreAlphaDrawables = listOf(
    ContextCompat.getDrawable(context, R.color.all_red),
    ContextCompat.getDrawable(context, R.color.all_orange),
    ContextCompat.getDrawable(context, R.color.all_yellow_alpha50),
    ContextCompat.getDrawable(context, R.color.all_green_alpha_50),
    ContextCompat.getDrawable(context, R.color.all_blue),
    ContextCompat.getDrawable(context, R.color.all_purple),
    ContextCompat.getDrawable(context, R.color.all_pink)
  )
  /**
   * These eight colors back getRandomColor, getRandomTagColor and getPositionColor.
   */
  private var tagColors = listOf(
    ContextCompat.getColor(context, android.R.color.holo_purple),
    ContextCompat.getColor(context, android.R.color.holo_blue_dark),
    ContextCompat.getColor(context, android.R.color.holo_red_dark),
    ContextCompat.getColor(context, android.R.color.holo_orange_dark),
    ContextCompat.getColor(context, android.R.color.holo_green_dark),
    ContextCompat.getColor(context, R.color.jah_white),
    ContextCompat.getColor(context, R.color.jah_yellow),
    ContextCompat.getColor(context, android.R.color.black)
  )
  /**
   * Fifteen fonts for tags; getTagFont(20) wraps to index 5.
   */
  private var tagFonts = listOf(
    ResourcesCompat.getFont(context, R.font.b_fresh_track),
    ResourcesCompat.getFont(context, R.font.b_hardkaze),
    ResourcesCompat.getFont(context, R.font.b_vopde_dome),
    ResourcesCompat.getFont(context, R.font.billiebioldhand),
    ResourcesCompat.getFont(context, R.font.brushed),
    ResourcesCompat.getFont(context, R.font.damsterdam),
    ResourcesCompat.getFont(context, R.font.dididi),
    ResourcesCompat.getFont(context, R.font.dotzero),
    ResourcesCompat.getFont(context, R.font.hai_brush),
    ResourcesCompat.getFont(context, R.font.mostwasted),
    ResourcesCompat.getFont(context, R.font.next_ups_black),
    ResourcesCompat.getFont(context, R.font.polla),
    ResourcesCompat.getFont(context, R.font.thebattlecont),
    ResourcesCompat.getFont(context, R.font.against_myself),
    ResourcesCompat.getFont(context, R.font.asqualt)
  )
  /**
   * Twenty-three fonts for buttons, including every tag font except dotzero.
   */
  private var buttonFonts = listOf(
    ResourcesCompat.getFont(context, R.font.attack_graffiti),
    ResourcesCompat.getFont(context, R.font.b_alphabetcity),
    ResourcesCompat.getFont(context, R.font.b_dutsky_art),
    ResourcesCompat.getFont(context, R.font.b_fresh_track),
    ResourcesCompat.getFont(context, R.font.b_hardkaze),
    ResourcesCompat.getFont(context, R.font.b_vopde_dome),
    ResourcesCompat.getFont(context, R.font.billiebioldhand),
    ResourcesCompat.getFont(context, R.font.boringlesson),
    ResourcesCompat.getFont(context, R.font.brushed),
    ResourcesCompat.getFont(context, R.font.damsterdam),
    ResourcesCompat.getFont(context, R.font.degrassi),
    ResourcesCompat.getFont(context, R.font.dididi),
    ResourcesCompat.getFont(context, R.font.hai_brush),
    ResourcesCompat.getFont(context, R.font.juneburg),
    ResourcesCompat.getFont(context, R.font.lexo),
    ResourcesCompat.getFont(context, R.font.mostwasted),
    ResourcesCompat.getFont(context, R.font.next_ups_black),
    ResourcesCompat.getFont(context, R.font.planet_benson),
    ResourcesCompat.getFont(context, R.font.polla),
    ResourcesCompat.getFont(context, R.font.the_jacarte),
    ResourcesCompat.getFont(context, R.font.thebattlecont),
    ResourcesCompat.getFont(context, R.font.against_myself),
    ResourcesCompat.getFont(context, R.font.asqualt)
  )

  /**
   * A single generator is reused by rand, so every random pick draws from one shared sequence.
   */
  val random = Random()

  /**
   * Picks the same palette that getSoundColor then reads, so the modulo bound always matches the
   * list being indexed.
   */
  private fun numberOfColors() = if (isAllPress()) rainbowColors.size else defaultColors.size

  /**
   * Wraps pos over the active palette. With the seven rainbow colors, pos 8 gives index 1; with
   * the three default colors, pos 8 gives index 2. A negative pos leaves a negative remainder,
   * which is an out-of-range index.
   */
  fun getSoundColor(pos: Int): Int {
    val numberOfColors = numberOfColors()
    return if (isAllPress()) rainbowColors[pos % numberOfColors] else defaultColors[pos % numberOfColors]

  }

  /**
   * Returns a value from `from` inclusive to `to` exclusive. `to` must be greater than `from`,
   * because Random.nextInt rejects a bound of zero or less.
   */
  fun rand(from: Int, to: Int): Int {
    return random.nextInt(to - from) + from
  }

  fun getRandomColor(): Int {
    return tagColors[rand(0, tagColors.size)]
  }

  fun getRandomTagColor(): Int {
    return tagColors[rand(0, tagColors.size)]
  }

  /**
   * The deterministic counterpart to getRandomTagColor: position 9 over the eight colors gives
   * index 1.
   */
  fun getPositionColor(position: Int): Int = tagColors[position % tagColors.size]

  /**
   * Uses the same wrapping as getSoundColor, but always over the seven drawables, whatever the
   * flavor check returns.
   */
  fun getRainbowAlphaDrawable(pos: Int): Drawable? = rainbowGenreAlphaDrawables[pos % rainbowGenreAlphaDrawables.size]

  fun getTypeface(position: Int): Typeface? = buttonFonts[position % buttonFonts.size]

  fun getRandomTypeface(): Typeface? = buttonFonts[rand(0, buttonFonts.size)]

  fun getRandomTagFont(): Typeface? = tagFonts[rand(0, tagFonts.size)]

  fun getTagFont(index: Int): Typeface? {
    L.e("Check index for $index")
    return tagFonts[index % tagFonts.size]
  }

  /**
   * nextInt(90) yields 0 to 89, which shifts to -45 through 44, so +45 itself never occurs.
   */
  fun getRandomRotation(): Int = rand(-45, 45)

}
