/*
 * Shows a headline button over a text that can be collapsed, with both texts set from the view's
 * XML attributes. Tapping the headline flips the text's visibility and the button's selected state
 * together.
 */
package de.miremex.android.main.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import de.miremex.android.R
import de.miremex.android.main.hide
import de.miremex.android.main.show

class SettingsToggleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_base_toggle_view, this, true)

        val title: AppCompatButton = findViewById(R.id.tvToggleHeadline)
        // The headline starts unselected, whatever state the inflated layout gives it.
        title.isSelected = false

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsToggleView)
        // Both toggleHeadline and toggleText must be set in XML, since the ID read here goes
        // straight to getString.
        val headline = typedArray.getResourceId(R.styleable.SettingsToggleView_toggleHeadline, -1)
        title.text = context.getString(headline)

        val text = typedArray.getResourceId(R.styleable.SettingsToggleView_toggleText, -1)
        val toggleText: TextView = findViewById(R.id.toggleText)
        toggleText.text = context.getString(text)
        // Recycled only after both resource IDs have been read, because a TypedArray must not be
        // used after recycling.
        typedArray.recycle()

        findViewById<AppCompatButton>(R.id.tvToggleHeadline).setOnClickListener { toggleView() }
    }

    private fun toggleView() {
        val textView: TextView = findViewById(R.id.toggleText)

        // The text's current visibility serves as the toggle state. Any state other than VISIBLE
        // counts as collapsed, so the next tap shows the text.
        if (textView.visibility == View.VISIBLE) {
            textView.hide()
            findViewById<AppCompatButton>(R.id.tvToggleHeadline).isSelected = false
        } else {
            textView.show()
            findViewById<AppCompatButton>(R.id.tvToggleHeadline).isSelected = true
        }
    }
}
