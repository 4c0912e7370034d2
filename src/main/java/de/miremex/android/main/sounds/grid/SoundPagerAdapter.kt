/*
 * Shows sounds as a paged grid of buttons in a RecyclerView. In normal mode it binds only the
 * slots of the page in Data.selectedPage, and fills slots past the last sound with add-sound
 * buttons. In edit mode it binds every sound so they can be dragged into a new order. Touch
 * handlers post EventBus events and record where each sound was touched, so a rebind can restart
 * the play animation at that spot. Outside callers drive it through onEvent and onPageChangeEvent,
 * which reload, remove, refresh one button or switch the page and then notify the RecyclerView.
 */
package de.miremex.android.main.sounds.grid

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.MainActivity
import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.getDeviceHeight
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.events.ActivateUniCorn
import de.miremex.android.main.overlay.events.ShowAddNewSound
import de.miremex.android.main.radio.player.ui.SoundButton
import de.miremex.android.main.sounds.JahSoundsManager
import de.miremex.android.main.sounds.events.ChangePageEvent
import de.miremex.android.main.sounds.events.DeleteSound
import de.miremex.android.main.sounds.events.JahEndPlaySoundEvent
import de.miremex.android.main.sounds.events.JahSoundClickedEvent
import de.miremex.android.main.sounds.events.JahSoundStopClickedEvent
import de.miremex.android.main.sounds.events.JahStartPlaySoundEvent
import de.miremex.android.main.sounds.events.PageIndexChanged
import de.miremex.android.main.sounds.events.ReloadSounds
import de.miremex.android.main.sounds.events.SoundEvent
import de.miremex.android.main.sounds.model.Sound
import de.miremex.android.main.sounds.model.UserSound
import de.miremex.android.main.theme.ThemeFonts
import de.miremex.android.main.theme.isYoPress
import de.miremex.android.main.ui.ViewWrapper
import de.miremex.android.service.Data
import de.miremex.android.service.sounds.SoundPlayerManager

import java.util.Collections

import org.greenrobot.eventbus.EventBus

class SoundPagerAdapter(
    private val context: Context,
    private val numberOfPages: Int,
    val soundsOnPage: Int,
    private val soundWidth: Int,
    private val soundHeight: Int
) : RecyclerView.Adapter<ViewWrapper<SoundButton>>(),
    ItemTouchHelperAdapter {
    /**
     * Setting this directly skips the refresh and the order saving that enableEditMode and
     * disableEditMode do.
     */
    var isEditMode = false

    /**
     * Indices into this list, not adapter positions, are the keys of touchCoordinates and
     * tagCoordinates.
     */
    private var sounds: List<Sound> = JahSoundsManager.getAllOrderedSounds(context)

    private val themeFonts: ThemeFonts = ThemeFonts(context)

    /**
     * Holds the last ACTION_DOWN point per sound index, so onBindViewHolder can restart a running
     * animation after a rebind.
     */
    private val touchCoordinates = HashMap<Int, TouchPoint>()
    /**
     * Only clearTags empties this map; reloading or removing sounds keeps it, so tags stay with an
     * index rather than with a sound.
     */
    private val tagCoordinates = HashMap<Int, TagList>()

    class TouchPoint(val pos: Int, val x: Float, val y: Float)

    /**
     * One tag stamp: where it was touched and the random color, font and rotation it is drawn
     * with.
     */
    inner class SingleTag(val pos: Int, val x: Float, val y: Float, val color: Int, val font: Typeface?, val rotation: Int)

    /**
     * A ring of five tags per sound index; newer taps overwrite the oldest.
     */
    inner class TagList {
        // Placeholders use pos -1 and coordinates -1, each with its own random style from
        // themeFonts.
        val list: Array<SingleTag> = Array(5) {
            SingleTag(-1, -1f, -1f, themeFonts.getRandomTagColor(), themeFonts.getRandomTagFont(), themeFonts.getRandomRotation())
        }

        // Counts every tag ever added and is never reset; only its remainder picks the slot.
        private var index = 0

        fun addNewTag(point: SingleTag) {
            // The slot is index modulo size, so new tags cycle through slots 0 to 4: with size 5
            // the sixth tap overwrites slot 0.
            list[index % list.size] = point
            index++
        }
    }

    init {
        L.i("SoundsAdapter loaded with ${sounds.size} sounds")
    }

    /**
     * Looked up on each access through the activity's service, so it is null until that service is
     * available; context must be a MainActivity or the cast throws.
     */
    private val soundsManager: SoundPlayerManager?
        get() {
            val service = (context as MainActivity).service
            return service?.soundPlayerManager
        }

    /**
     * Reload all sounds
     */
    fun reloadSounds() {
        sounds = JahSoundsManager.getAllOrderedSounds(context)
        notifyDataSetChanged()
    }

    /**
     * Drops every tag list, so the buttons rebound afterwards show no tags.
     */
    fun clearTags() {
        L.d("Tags deleted after size change")
        tagCoordinates.clear()
    }

    override fun onBindViewHolder(holder: ViewWrapper<SoundButton>, position: Int) {
        val view = holder.view

        /**
         * Position on actual page
         */
        val posOnPage = position

        // for edit mode the sound button is on the real position
        // otherwise the sound button is at the position on current page selected: For example if there are 6
        // buttons on each page and the first page is selected, the sound buttons for position 0 to 5 should be displayed
        val i: Int = if (isEditMode) posOnPage else Data.selectedPage * soundsOnPage + posOnPage

        var typeface: Typeface? = null
        var sound: Sound? = null

        // no sound at this position: the button to add a new sound is shown
        try {
            // In normal mode the last page can run past the list. With 10 sounds, 6 per page and
            // page 1, positions 4 and 5 give i = 10 and 11 and become add buttons.
            sound = sounds[i]
        } catch (e: IndexOutOfBoundsException) {
            L.d("Index out of bounds -> Add new Sound Button")
        }

        val tags: TagList? = tagCoordinates[i]

        /**
         * Position on grid (not on page!)
         */
        val posInGrid: Int = if (isEditMode) {
            // Example in edit mode with columnRowCount 3, soundsOnPage 6 and position 7: i = 7, 7
            // % 3 = 1, 7 / 6 = 1, so posInGrid = 1 + 3 = 4. In normal mode on page 2 with i = 14:
            // 2 * 3 + 2 = 8.
            val columnRowCount = Data.user.columnRowCount
            val posInColumn = i % columnRowCount
            posInColumn + posOnPage / soundsOnPage * columnRowCount
        } else {
            val columnRowCount = Data.user.columnRowCount
            val posInColumn = i % columnRowCount
            Data.selectedPage * columnRowCount + posInColumn
        }

        // The yo press theme colors by sound index; other themes color by grid position.
        var colorId = if (isYoPress()) {
            // yo press
            themeFonts.getPositionColor(i)
        } else {
            themeFonts.getSoundColor(posInGrid)
        }

        // set typeface only for the yo press theme
        if (isYoPress()) {
            typeface = themeFonts.getTypeface(i)
        }

        if (sound == null) {
            // Every listener is set again here because holders are recycled, and a holder may
            // still carry the handlers of a sound it showed before.
            view.bindAddNewSound(colorId)

            view.findViewById<View>(R.id.animationView).setOnClickListener { v: View? ->
                EventBus.getDefault().post(ShowAddNewSound())
            }

            view.findViewById<View>(R.id.animationView).setOnLongClickListener { v: View? -> true }

            view.findViewById<View>(R.id.animationView).setOnTouchListener { v: View?, event: MotionEvent? -> false }
        } else {
            view.bind(sound, colorId, typeface, tags)

            // Returning true consumes the long press, so no click follows the stop event.
            view.findViewById<View>(R.id.animationView).setOnLongClickListener { v: View? ->
                EventBus.getDefault().post(JahSoundStopClickedEvent(sound))
                true
            }

            // in edit mode the sound is played on click, otherwise on touch down
            if (isEditMode) {
                view.findViewById<View>(R.id.animationView).setOnClickListener { v: View? ->
                    EventBus.getDefault().post(JahSoundClickedEvent(sound))
                }
            } else {
                // The empty listener replaces an edit-mode click handler left on a recycled
                // holder; in normal mode playing happens on touch down instead.
                view.findViewById<View>(R.id.animationView).setOnClickListener { v: View? -> }
            }

            view.findViewById<View>(R.id.animationView).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    // Only ACTION_DOWN is handled, so each press adds at most one touch point,
                    // event and tag.
                    if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                        val touchPoint = TouchPoint(i, event.x, event.y)
                        touchCoordinates[i] = touchPoint

                        view.startPlayAnimation(touchPoint, colorId)

                        // play sound only in non editMode
                        if (!isEditMode) {
                            EventBus.getDefault().post(JahSoundClickedEvent(sound))
                        }

                        // the UniCorn sound activates the UniCorn
                        if (sound.id == Data.uniCornSound.id) {
                            // The UniCorn is activated at half the device height.
                            EventBus.getDefault().post(ActivateUniCorn(getDeviceHeight(context)/2f))
                        }

                        if (isYoPress()) {
                            // A tag list is created the first time an index is tapped and stored
                            // back under the same index.
                            val allTags = tagCoordinates[i] ?: TagList()
                            allTags.addNewTag(SingleTag(i, event.x, event.y, themeFonts.getRandomTagColor(), themeFonts.getRandomTagFont(), themeFonts.getRandomRotation()))

                            tagCoordinates[i] = allTags

                            view.updateTags(allTags)
                        }
                    }
                    // Returning false leaves the event unconsumed, so the view still delivers its
                    // click and long-click callbacks.
                    return false
                }
            })


            // delete option only for user sounds
            if (isEditMode && sound is UserSound) {
                // The delete button appears only for UserSound items in edit mode; it is hidden in
                // all other cases, including on recycled holders.
                val btnDeleteSound = view.findViewById<ImageButton>(R.id.btnDeleteSound)

                view.findViewById<ImageButton>(R.id.btnDeleteSound)
                    .setOnClickListener { v: View? -> EventBus.getDefault().post(DeleteSound(sound)) }

                show(btnDeleteSound)
            } else {
                hide(view.findViewById(R.id.btnDeleteSound))
            }

            // restore sound animation if sound is still playing
            val sm = soundsManager

            // A rebind from updateSoundButton (start or end of playback) lands here. A playing
            // sound with a stored point restarts its animation; otherwise the animation stops.
            if (sm != null && sm.isSoundPlaying(sound)) {
                val point = touchCoordinates[i]

                if (point != null) {
                    view.startPlayAnimation(point, colorId)
                } else {
                    L.e("Action: No point found for position $i")
                }
            } else {
                view.stopAnimation()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewWrapper<SoundButton> {
        val view = SoundButton(context)
        // Every button gets the same fixed size passed to the constructor.
        val params = ViewGroup.LayoutParams(soundWidth, soundHeight)
        view.setLayoutParams(params)
        return ViewWrapper(view)
    }

    /**
     * Returns the number of sounds in edit mode and the sounds per page else
     */
    override fun getItemCount(): Int {
        // In normal mode the grid always has soundsOnPage slots. In edit mode the count equals
        // sounds.size, so i is always a valid index and no add button appears.
        return if (isEditMode) sounds.size else soundsOnPage
    }

    fun enableEditMode() {
        isEditMode = true
        notifyDataSetChanged()
    }

    /**
     * Saves the order left by onItemMove as the list of sound ids in Data.user.orderOfSoundIds.
     */
    fun disableEditMode() {
        isEditMode = false

        // store the new order of the sounds
        val soundIds = ArrayList<Int>()

        for (item in sounds) {
            soundIds.add(item.id)
        }
        Data.user.orderOfSoundIds = soundIds
        notifyDataSetChanged()
    }

    /**
     * Start and end of playback both rebind only the affected button; other SoundEvent subtypes
     * are ignored.
     */
    fun onEvent(event: SoundEvent) {
        if (event is ReloadSounds) {
            update()
        } else if (event is DeleteSound) {
            removeSound(event.sound)
        } else if (event is JahStartPlaySoundEvent) {
            updateSoundButton(event.sound)
        } else if (event is JahEndPlaySoundEvent) {
            updateSoundButton(event.sound)
        }
    }

    /**
     * Get the index in the current page and update only the current sound on page
     */
    private fun updateSoundButton(sound: Sound) {
        if (isEditMode) {
            // In edit mode the adapter position is the list index itself.
            notifyItemChanged(sounds.indexOf(sound))
        } else {
            // get sound index
            val index = sounds.indexOf(sound)

            var updateUI = false

            // check if the index is in the current page
            if (Data.selectedPage * soundsOnPage <= index
                && Data.selectedPage * soundsOnPage + soundsOnPage > index
            ) {
                updateUI = true
            }

            if (updateUI) {
                notifyItemChanged(sounds.indexOf(sound) % soundsOnPage)
            }
        }
    }

    fun onPageChangeEvent(event: ChangePageEvent) {
        if (event.goToPage != null) {
            showPage(event.goToPage)
        } else if (event.pageRight) {
            changePageIndex(1)
        } else {
            changePageIndex(-1)
        }
    }

    /**
     * Paging wraps around: -1 from page 0 goes to the last page, and +1 from the last page goes to
     * page 0.
     */
    private fun changePageIndex(add: Int) {
        val newPage: Int

        if (Data.selectedPage + add < 0) {
            newPage = numberOfPages - 1
        } else if (Data.selectedPage + add >= numberOfPages) {
            newPage = 0
        } else {
            newPage = Data.selectedPage + add
        }

        showPage(newPage)
    }

    private fun showPage(newPage: Int) {
        var newPage = newPage
        // A value greater than numberOfPages becomes the last page; other values pass through
        // unchanged.
        newPage = if (newPage > numberOfPages) {
            numberOfPages - 1
        } else {
            newPage
        }

        Data.selectedPage = newPage

        // The new index is announced before the grid is redrawn for it.
        EventBus.getDefault().post(PageIndexChanged(Data.selectedPage))

        notifyDataSetChanged()
    }

    private fun update() {
        sounds = JahSoundsManager.getAllOrderedSounds(context)
        notifyDataSetChanged()
    }

    /**
     * Reloads the sounds and plays the first one with its animation
     */
    fun animateNewAddedItem() {
        // Index 0 gets a fixed touch point at (100, 100), so the rebind after the later click can
        // start the animation there. After 500 ms the first sound of the reloaded list is played;
        // the list must not be empty.
        L.d("Start animate new sound")
        sounds = JahSoundsManager.getAllOrderedSounds(context)
        val touchPoint = TouchPoint(0, 100f, 100f)
        touchCoordinates[0] = touchPoint

        notifyDataSetChanged()

        Handler(Looper.getMainLooper()).postDelayed({
            EventBus.getDefault().post(JahSoundClickedEvent(sounds[0]))
        }, 500)
    }

    /**
     * Sounds are matched by id. The for loop keeps the iterator of the list it started with, so
     * reassigning sounds inside it does not disturb the loop, and count stays the index in that
     * original list.
     */
    private fun removeSound(soundToDelete: Sound) {
        var count = 0
        for (sound in sounds) {
            if (soundToDelete.id == sound.id) {
                val remainingSounds = sounds.toMutableList()
                remainingSounds.remove(sound)
                sounds = remainingSounds

                Data.user.userSounds.remove(sound)

                notifyItemRemoved(count)
            }
            count++
        }
    }

    // moves the sound step by step to its new position
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Adjacent swaps shift the sounds in between by one. Moving from 1 to 4 swaps (1,2),
        // (2,3), (3,4); moving from 4 to 1 swaps (4,3), (3,2), (2,1).
        if (fromPosition < toPosition) {
            var index = fromPosition
            while (index < toPosition) {
                Collections.swap(sounds, index, index + 1)
                index++
            }
        } else {
            var index = fromPosition
            while (index >= toPosition + 1) {
                Collections.swap(sounds, index, index - 1)
                index--
            }
        }

        // A single move notification matches the net effect of the swaps.
        notifyItemMoved(fromPosition, toPosition)

        return true
    }

    /**
     * Swipe-to-dismiss has no effect; sounds are removed only through DeleteSound.
     */
    override fun onItemDismiss(position: Int) {
        // do nothing here
    }
}
