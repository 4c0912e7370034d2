/*
 * Shows a horizontal strip of page numbers between left and right arrows for paging through sound
 * pages. The arrows and each number post ChangePageEvent, and the page change is left to that
 * event's subscribers. The strip reads the page count and selected page from Data, and
 * updateAdapter rebuilds it at init, in showUi and when the grid size changes. A PageIndexChanged
 * event rebinds the items to move the highlight and scrolls to the new page.
 */
package de.miremex.android.main.sounds.mixer

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R
import de.miremex.android.main.getDeviceWidth
import de.miremex.android.main.show
import de.miremex.android.main.events.GridSizeChangeEvent
import de.miremex.android.main.radio.player.ui.PageNumberView
import de.miremex.android.main.sounds.events.ChangePageEvent
import de.miremex.android.main.sounds.events.PageIndexChanged
import de.miremex.android.main.ui.ViewWrapper
import de.miremex.android.service.Data

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SoundPagerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_sound_pager, this, true)

        // The right arrow posts true and the left arrow posts false.
        findViewById<ImageView>(R.id.ivPageRight).setOnClickListener { EventBus.getDefault().post(ChangePageEvent(true)) }
        findViewById<ImageView>(R.id.ivPageLeft).setOnClickListener { EventBus.getDefault().post(ChangePageEvent(false)) }

        // This runs before any EventBus registration, so the first layout uses Data as it stands
        // at construction.
        updateAdapter()
    }

    /**
     * Caps the strip at a third of the device width: with a 1080 px screen and 48 px per page
     * index, 5 pages give min(360, 240) = 240, while 10 pages give min(360, 480) = 360 and the
     * rest must be scrolled to.
     */
    private fun calculatePagerWidth(): Int {
        val maxWidth = getDeviceWidth(context) / 3
        val pagesWidth = Data.numberOfPages * resources.getDimensionPixelSize(R.dimen.page_index_width)

        return Math.min(maxWidth, pagesWidth)
    }
    private fun updateAdapter() {
        // Get view and set layout width to make content align left
        val layoutParams = findViewById<RecyclerView>(R.id.rvPages).layoutParams
        // The layout params are assigned back to the view so that the new width takes effect.
        layoutParams.width = calculatePagerWidth()
        findViewById<RecyclerView>(R.id.rvPages).layoutParams = layoutParams
        // Set layout manager
        val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvPages).layoutManager = manager
        // Set adapter
        findViewById<RecyclerView>(R.id.rvPages).adapter = RecyclerAdapter()
        // Scroll to selected page
        findViewById<RecyclerView>(R.id.rvPages).layoutManager?.smoothScrollToPosition(findViewById(R.id.rvPages), null, Data.selectedPage)
    }

    override fun onViewAdded(view: View?) {
        super.onViewAdded(view)
        // The PageIndexChanged and GridSizeChangeEvent handlers below run only while this view is
        // registered.
        EventBus.getDefault().register(this)
    }

    override fun onViewRemoved(view: View?) {
        EventBus.getDefault().unregister(this)
        super.onViewRemoved(view)
    }

    /**
     * notifyDataSetChanged rebinds every item, so onBindViewHolder recomputes the highlight from
     * Data.selectedPage, while the scroll uses the index carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PageIndexChanged) {
        // Update recycler view to highlight current page
        findViewById<RecyclerView>(R.id.rvPages).adapter?.notifyDataSetChanged()
        // Scroll to page
        findViewById<RecyclerView>(R.id.rvPages).layoutManager?.smoothScrollToPosition(findViewById(R.id.rvPages), null, event.selectedPage)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GridSizeChangeEvent) {
        updateAdapter()
    }

    inner class RecyclerAdapter: RecyclerView.Adapter<ViewWrapper<PageNumberView>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewWrapper<PageNumberView> {
            return ViewWrapper(PageNumberView(context))
        }

        override fun getItemCount(): Int {
            // The item count and the selection both come from Data, so the adapter keeps no page
            // state of its own.
            return Data.numberOfPages
        }

        override fun onBindViewHolder(holder: ViewWrapper<PageNumberView>, position: Int) {
            val selected = Data.selectedPage == position
            // Positions are zero-based while the labels start at 1, so position 0 shows page 1.
            holder.view.bind(position + 1, selected)
            // The tapped position travels in the event, with false as the first argument, the same
            // value the left arrow sends.
            holder.view.setOnClickListener { EventBus.getDefault().post(ChangePageEvent(false, position)) }
        }

    }

    fun showUi() {
        show(this)
        // Rebuilding on show applies the current page count and selection from Data.
        updateAdapter()
    }

    /**
     * Toggle activation of Ad View for debugging
     */

    internal var debugToggle = false
}
