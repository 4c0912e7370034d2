/*
 * Static view that only inflates its layout into this LinearLayout; it adds no behavior of its
 * own.
 */
package de.miremex.android.main.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import de.miremex.android.R

class JahBlessYouProVersionView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
  init {
    LayoutInflater.from(context).inflate(R.layout.view_jah_bless_pro_version, this, true)
  }

}
