package de.miremex.android.main.sounds.grid

/**
 * Adapter side of the drag and drop in the sound grid.
 */
interface ItemTouchHelperAdapter {

    /**
     * Moves the item at fromPosition to toPosition; returns true when it was moved.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
