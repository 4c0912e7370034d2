/*
 * Inflates the fixed FAQ layout into this LinearLayout when constructed; it has no state or bind
 * step, and the master overlay fragment hosts it.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import de.miremex.android.R

class FAQOverlayContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_content_faq, this, true)
    }
}
