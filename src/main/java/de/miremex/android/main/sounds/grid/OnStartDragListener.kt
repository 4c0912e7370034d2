/*
 * Lets a grid item ask to start dragging its view holder.
 */
package de.miremex.android.main.sounds.grid

import androidx.recyclerview.widget.RecyclerView

interface OnStartDragListener {

    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
