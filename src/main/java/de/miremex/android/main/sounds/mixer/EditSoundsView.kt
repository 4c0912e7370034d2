/*
 * Inflates the edit-mode toolbar for the sound grid and sizes itself as a full-width, wrap-height
 * RecyclerView row. Its buttons only post EventBus events: tutorial, a text hint, add a sound, and
 * grid size changes carrying -1 and 1. While attached, it listens for GridSizeChangeEvent and
 * disables the shrink or grow button when the grid size reaches its minimum or maximum. A change
 * of 0 is posted once during construction.
 */
package de.miremex.android.main.sounds.mixer

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R
import de.miremex.android.main.events.ChangeGridSizeEvent
import de.miremex.android.main.events.GridSizeChangeEvent
import de.miremex.android.main.overlay.events.ShowAddNewSound
import de.miremex.android.main.overlay.events.ShowTutorial
import de.miremex.android.main.events.ShowTextHintEvent
import de.miremex.android.main.sounds.EditSoundModeCallbacks

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditSoundsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  init {
    LayoutInflater.from(context).inflate(R.layout.view_edit_sounds, this, true)
    // RecyclerView.LayoutParams lets the view sit as a row of a RecyclerView.
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    initUI()
  }

  var callback: EditSoundModeCallbacks? = null

  private fun initUI() {
    findViewById<ImageView>(R.id.btnEditHelp).setOnClickListener {
      EventBus.getDefault().post(ShowTutorial())
    }
    findViewById<ImageView>(R.id.btnEditReOrderHint).setOnClickListener {
      EventBus.getDefault().post(
          ShowTextHintEvent("Change order of sounds with drag'n'drop! (Long press on sound button and than drag)\n\nTop left sound in grid is playable from notification player!"))
    }
    findViewById<ImageView>(R.id.btnEditLessGrid).setOnClickListener {
      EventBus.getDefault().post(ChangeGridSizeEvent(-1))
    }
    findViewById<ImageView>(R.id.btnEditMoreGrid).setOnClickListener {
      EventBus.getDefault().post(ChangeGridSizeEvent(1))
    }
    findViewById<ImageView>(R.id.btnEditAddSound).setOnClickListener {
      EventBus.getDefault().post(ShowAddNewSound())
    }
    // Posted in the constructor, before onAttachedToWindow registers this view for
    // GridSizeChangeEvent.
    EventBus.getDefault().post(ChangeGridSizeEvent(0))
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    EventBus.getDefault().register(this)
  }

  override fun onDetachedFromWindow() {
      EventBus.getDefault().unregister(this)
    super.onDetachedFromWindow()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: GridSizeChangeEvent) = updateGridSize(event.newValue, event.minValue, event.maxValue)

  /**
   * A button is disabled only when newValue equals its bound: with min 2, max 5 and newValue 2,
   * "less" is disabled and "more" stays enabled.
   */
  private fun updateGridSize(newValue: Int, min: Int, max: Int) {
    (findViewById<ImageView>(R.id.btnEditLessGrid)).isEnabled = newValue != min
    (findViewById<ImageView>(R.id.btnEditMoreGrid)).isEnabled = newValue != max
  }
}
