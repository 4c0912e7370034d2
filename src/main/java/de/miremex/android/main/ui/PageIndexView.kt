package de.miremex.android.main.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import de.miremex.android.R

/**
 * If no style attribute is passed, the theme's pagerStyle (R.style.PagerStyle) is used instead of 0.
 */
class PageIndexView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.pagerStyle
):
    AppCompatTextView(context, attrs, defStyleAttr) {

}
