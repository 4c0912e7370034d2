package de.miremex.android.main.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] that wraps a single View
 */
class ViewWrapper<out V : View>(val view: V) : RecyclerView.ViewHolder(view)
