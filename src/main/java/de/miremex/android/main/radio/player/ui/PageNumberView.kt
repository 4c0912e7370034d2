/*
 * Inflates the page_number layout into itself, and bind shows a page number in its tvPageNumber
 * text and sets that view's selected flag.
 */
package de.miremex.android.main.radio.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.miremex.android.R

class PageNumberView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

  init {
    LayoutInflater.from(context).inflate(R.layout.page_number, this, true)
  }

  /**
   * Each call looks up tvPageNumber again and overwrites both the text and the flag, so this class
   * keeps no state between binds.
   */
  fun bind(number: Int, isSelected: Boolean) {
    findViewById<TextView>(R.id.tvPageNumber).text = number.toString()
    findViewById<TextView>(R.id.tvPageNumber).isSelected = isSelected
  }
}
