package de.miremex.android.main.sounds

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.events.ChangeGridSizeEvent
import de.miremex.android.main.events.GridSizeChangeEvent
import de.miremex.android.main.events.UpdateRemotePlayer
import de.miremex.android.main.minSoundButtonSize
import de.miremex.android.main.getPx
import de.miremex.android.main.show
import de.miremex.android.main.smoothSnapToPosition
import de.miremex.android.main.sounds.events.ChangePageEvent
import de.miremex.android.main.sounds.events.CloseEditSoundsModeEvent
import de.miremex.android.main.sounds.events.ReloadSoundsAfterNewAdded
import de.miremex.android.main.sounds.events.ShowEditSoundsModeEvent
import de.miremex.android.main.sounds.events.SoundEvent
import de.miremex.android.main.sounds.events.StartSoundGridAnimationEvent
import de.miremex.android.main.sounds.grid.OnStartDragListener
import de.miremex.android.main.sounds.grid.SimpleItemTouchHelperCallback
import de.miremex.android.main.sounds.grid.SoundPagerAdapter
import de.miremex.android.main.theme.isYoPress
import de.miremex.android.main.ui.BaseFragment
import de.miremex.android.service.Data
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GridFragment : BaseFragment(), OnStartDragListener, EditSoundModeCallbacks {

    private var mItemTouchHelper: ItemTouchHelper? = null
    private var soundsAdapter: SoundPagerAdapter? = null

    private var soundWidth = 100.getPx()
    private var soundHeight = 100.getPx()
    private var horSoundsCount = 3

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sound_grid, container, false)
        // Posted so the first grid calculation runs after the view has been laid out and has a
        // nonzero width and height.
        view.post { updateGrid(columnRowCountChange = 0, isUpdateGrid = false) }
        view.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (top == oldTop && bottom == oldBottom) {
                L.d("No grid change")
            } else {
                L.d("XYZ Update grid after layout change $isVisible")
                // Only a change in top or bottom recomputes the grid, because the row count and
                // page count are derived from the height.
                updateGrid(columnRowCountChange = 0, isUpdateGrid = false)
            }
        }
        return view
    }

    /**
     * columnRowCountChange is added to the stored row count, and the result is clamped to between 3 and
     * height / minSoundButtonSize.
     */
    private fun updateGrid(columnRowCountChange: Int, isUpdateGrid: Boolean) {
        val height = view?.height ?: view?.measuredHeight
        if (height == null) {
            L.e("Cannot calculate grid height")
            return
        }
        val width = view?.width ?: view?.measuredWidth
        if (width == null) {
            L.e("Cannot calculate grid width")
            return
        }
        if (height == 0 || width == 0) {
            L.e("Cannot calculate size == 0")
            return
        }
        val futureColumnRowCount = Data.user.columnRowCount + columnRowCountChange
        val maxColumnRow = height / minSoundButtonSize
        // The branch order matters: if maxColumnRow is below 3, the first branch still wins and
        // the row count stays 3.
        when {
            futureColumnRowCount <= 3 -> Data.user.columnRowCount = 3
            futureColumnRowCount >= maxColumnRow -> Data.user.columnRowCount = maxColumnRow
            else -> Data.user.columnRowCount = futureColumnRowCount
        }
        L.d("SOUND GRID SIZE updateGrid $height")
        // Buttons start square, and any leftover width adds one more column, so the row is always
        // filled. Example: height 900 with 3 rows gives soundHeight 300; width 1000 gives 3
        // columns with 100 left over, so 4 columns and soundWidth 250.
        soundHeight = height / Data.user.columnRowCount
        horSoundsCount = width / soundHeight
        if (width % soundHeight != 0) horSoundsCount += 1
        soundWidth = width / horSoundsCount

        val soundsCount = JahSoundsManager.getAllOrderedSounds(requireContext()).size
        val maxSoundsPerPage = Data.user.columnRowCount * horSoundsCount
        val pagesCount: Int
        // Rounds up, so a partly filled last page gets padded. Example: 20 sounds at 12 per page
        // gives 2 pages. With no sounds, this gives 0 pages.
        if (soundsCount % maxSoundsPerPage == 0) {
            L.d("Sounds fit to grids")
            pagesCount = soundsCount / maxSoundsPerPage
        } else {
            L.d("Sounds do not fit on grid, empty sounds")
            pagesCount = (soundsCount / maxSoundsPerPage) + 1
        }
        // The old value must be read before it is overwritten so the change event below fires when
        // the count differs, or when the edit buttons changed the row count their state follows.
        val numberOfPagesChanged = Data.numberOfPages != pagesCount
        Data.numberOfPages = pagesCount

        // Edit mode is carried over to the new adapter. The old adapter is switched off first,
        // which detaches its touch helper, and the new adapter is switched on after it is created.
        val inEditMode: Boolean = soundsAdapter?.isEditMode ?: false

        if (inEditMode) {
            onToggleEditMode(false)
        }

        soundsAdapter = SoundPagerAdapter(requireContext(), pagesCount, maxSoundsPerPage, soundWidth, soundHeight)

        if (inEditMode) {
            onToggleEditMode(true)
        }

        // In a horizontal grid the span count is the number of rows, so pages scroll sideways.
        val layoutManager = GridLayoutManager(context, Data.user.columnRowCount, GridLayoutManager.HORIZONTAL, false)
        val rvSounds = requireView().findViewById<RecyclerView>(R.id.rvSounds)
        rvSounds.layoutManager = layoutManager
        rvSounds.adapter = soundsAdapter

        if (isYoPress()) {
            requireView().findViewById<HorizontalScrollView>(R.id.subwayBackground).show()
            // The listener of an earlier grid is dropped, so the background follows the grid once.
            requireView().findViewById<RecyclerView>(R.id.rvSounds).clearOnScrollListeners()
            requireView().findViewById<RecyclerView>(R.id.rvSounds)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        // The background scrolls by the same distance as the grid.
                        val scrollView = requireView().findViewById<HorizontalScrollView>(R.id.subwayBackground)
                        scrollView.smoothScrollBy(dx, dy)
                    }
                })
        }

        if (isUpdateGrid) {
            runLayoutAnimation(R.anim.grid_enter_animation)
        }

        if (numberOfPagesChanged || isUpdateGrid) {
            // Sends the current row count, the lower limit 3, the upper limit and the page count.
            EventBus.getDefault().post(GridSizeChangeEvent(Data.user.columnRowCount, 3, maxColumnRow, pagesCount))
        }
    }

    override fun onToggleEditMode(isInEditMode: Boolean) {
        if (isInEditMode) {
            soundsAdapter?.enableEditMode()

            requireView().findViewById<RecyclerView>(R.id.rvSounds).itemAnimator = DefaultItemAnimator()
            val callback = SimpleItemTouchHelperCallback(soundsAdapter)
            mItemTouchHelper = ItemTouchHelper(callback)
            mItemTouchHelper!!.attachToRecyclerView(requireView().findViewById(R.id.rvSounds))
            val handler = Handler(Looper.getMainLooper())
            // The snap runs 200 ms later on the main thread, through view?, so it does nothing if
            // the view is gone by then. Page 0 needs no snap.
            handler.postDelayed({
                val selectedPage = Data.selectedPage
                if (selectedPage > 0) {
                    val sounds = view?.findViewById<RecyclerView>(R.id.rvSounds)
                    sounds?.smoothSnapToPosition(selectedPage)
                }
            }, 200)

        } else {
            // Outside edit mode the item animator is removed, and the touch helper is detached so
            // items can no longer be dragged.
            requireView().findViewById<RecyclerView>(R.id.rvSounds).itemAnimator = null
            soundsAdapter?.disableEditMode()
            mItemTouchHelper?.attachToRecyclerView(null)
            // Leaving edit mode tells the remote player and the page listeners about the current
            // page, since the order may have changed.
            EventBus.getDefault().post(UpdateRemotePlayer())
            EventBus.getDefault().post(ChangePageEvent(false, Data.selectedPage))
        }
    }

    override fun onResume() {
        super.onResume()
        // Events are received only between resume and pause. Non-sticky events posted while paused
        // are lost.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun handleBackPress(): Boolean {
        // Back first leaves edit mode; only outside edit mode does it fall through to the default
        // handling.
        return if (soundsAdapter?.isEditMode == true) {
            onToggleEditMode(isInEditMode = false)
            true
        } else {
            super.handleBackPress()
        }
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowEditSoundsModeEvent) {
        onToggleEditMode(isInEditMode = true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChangeGridSizeEvent) {
        updateGrid(event.changeIndex, isUpdateGrid = true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CloseEditSoundsModeEvent) {
        onToggleEditMode(isInEditMode = false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChangePageEvent) {
        soundsAdapter?.onPageChangeEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: ReloadSoundsAfterNewAdded) {
        // The sticky event is removed so it is not delivered again on the next resume.
        EventBus.getDefault().removeStickyEvent(event)
        L.d("Reload event consumed")
        Data.selectedPage = 0
        soundsAdapter?.reloadSounds()
        soundsAdapter?.animateNewAddedItem()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SoundEvent) {
        soundsAdapter?.onEvent(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: StartSoundGridAnimationEvent) {
        runLayoutAnimation(R.anim.grid_enter_animation)
    }

    private fun runLayoutAnimation(@Suppress("SameParameterValue") resourceId: Int) {
        val controller = AnimationUtils.loadLayoutAnimation(context, resourceId)

        requireView().findViewById<RecyclerView>(R.id.rvSounds).layoutAnimation = controller
        requireView().findViewById<RecyclerView>(R.id.rvSounds).scheduleLayoutAnimation()
        // The full rebind makes the scheduled layout animation play on every item.
        requireView().findViewById<RecyclerView>(R.id.rvSounds).adapter?.notifyDataSetChanged()
    }
}
