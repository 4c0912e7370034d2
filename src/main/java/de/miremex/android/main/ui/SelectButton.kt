/*
 * A ConstraintLayout that works as a selectable option and inflates button_select into itself.
 * bind fills the title and subtitle from string resources and runs the given action on every
 * click. The selected state drives a checkbox icon.
 */
package de.miremex.android.main.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import de.miremex.android.R

class SelectButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.button_select, this, true)
    }

    fun bind(@StringRes titleResource: Int, @StringRes subTitleResource: Int, action: () -> Unit) {
        findViewById<TextView>(R.id.tvSelectTitle).text = context.getString(titleResource)
        findViewById<TextView>(R.id.tvSelectSubTitle).text = context.getString(subTitleResource)
        setOnClickListener {
            action()
        }
    }

    /**
     * isSelected is read after super, so the icon follows the state just stored: true shows the
     * checked box and false the empty outline.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (this.isSelected) {
            findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.baseline_check_box_24)
        } else {
            findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.baseline_check_box_outline_blank_24)
        }
    }
}
