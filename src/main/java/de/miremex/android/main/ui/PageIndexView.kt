package de.miremex.android.main.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import de.miremex.android.R

/**
 * If no style is passed, R.style.PagerStyle is used instead of 0.
 */
class PageIndexView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.style.PagerStyle
):
    AppCompatTextView(context, attrs, defStyleAttr) {

}
