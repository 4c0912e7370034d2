/*
 * A section header row that shows a message and, when the model asks for it, a left chevron beside
 * the text.
 */
package de.miremex.android.main.radio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R

class SectionItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_list_item_section, this, true)
        layoutParams =
            RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    fun bind(model: SectionModel) {
        findViewById<TextView>(R.id.tvSectionName).text = model.message
        // Both branches set the compound drawables, so a reused row never keeps a chevron from an
        // earlier binding.
        if (model.showBack) {
            findViewById<TextView>(R.id.tvSectionName).setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(context, R.drawable.baseline_chevron_left_24), null, null, null
            )
        } else {
            findViewById<TextView>(R.id.tvSectionName).setCompoundDrawables(null, null, null, null)
        }
    }
}
