/*
 * Inflates a pro-version banner and fills in its title once, at construction.
 */
package de.miremex.android.main.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import de.miremex.android.R

class ProVersionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_pro_version, this, true)

        val title: TextView = findViewById(R.id.tvProVersionTitle)
        // The app name string is passed as the format argument of the title string.
        title.text = context.getString(R.string.pro_user_title, context.getString(R.string.app_name))
    }

}
