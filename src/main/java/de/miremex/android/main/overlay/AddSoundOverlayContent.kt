/*
 * Provides an overlay view where the user picks an audio file, names it and saves it as a new
 * sound. Picking a file posts OpenFileChooser. The result comes back as a sticky
 * SoundFromDeviceResult, which stores the uri, suggests a name and animates the layout into its
 * save state. Saving checks that both a uri and a name exist, hands them to JahSoundsManager, then
 * posts events to update the remote player, reload the sounds and close the overlay. The view
 * receives events only between attach and detach.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.animation.AnticipateOvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.miremex.android.R
import de.miremex.android.main.hide
import de.miremex.android.main.setTextOrHide
import de.miremex.android.main.events.OpenFileChooser
import de.miremex.android.main.events.UpdateRemotePlayer
import de.miremex.android.main.overlay.events.CloseOverlay
import de.miremex.android.main.overlay.events.SoundFromDeviceResult
import de.miremex.android.main.sounds.JahSoundsManager
import de.miremex.android.main.sounds.events.ReloadSoundsAfterNewAdded

import kotlinx.android.synthetic.main.overlay_content_add_sound.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddSoundOverlayContent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
)
    : ConstraintLayout(context, attrs, defStyleAttr), TextWatcher, TextView.OnEditorActionListener {

    /**
     * Stays null until a result with a uri arrives, and saving is refused while it is null.
     */
    private var soundUri: Uri? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_content_add_sound, this, true)
        btnPickSoundFromDevice.setOnClickListener {
            EventBus.getDefault().post(OpenFileChooser())
        }
        btnChangeSound.setOnClickListener {
            EventBus.getDefault().post(OpenFileChooser())
        }
        etSoundName.addTextChangedListener(this)
        etSoundName.setOnEditorActionListener(this)
        btnSaveSound.setOnClickListener {
            onSaveSoundClick()
        }
    }

    /**
     * The file check runs before the name check, so with neither set only the missing file is
     * reported.
     */
    private fun onSaveSoundClick() {
        if(soundUri == null) {
            tvAddSoundError.setTextOrHide("Pick a sound first")
            return
        }
        if(etSoundName.text.isNullOrEmpty()){
            tvAddSoundError.setTextOrHide("Enter name for sound")
            return
        }
        JahSoundsManager.addNewSound(context, soundUri!!, etSoundName.text.toString())
        EventBus.getDefault().post(UpdateRemotePlayer())
        // Posted sticky, so a subscriber that registers after this overlay closes still receives
        // it.
        EventBus.getDefault().postSticky(ReloadSoundsAfterNewAdded())
        EventBus.getDefault().post(CloseOverlay())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky delivery hands over a result posted before this view registered. Removing it at once
     * keeps a later attach from receiving the same result again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: SoundFromDeviceResult) {
        EventBus.getDefault().removeStickyEvent(event)
        if(event.error != null) {
            tvAddSoundError.setTextOrHide("Error on importing sound: ${event.error}")
        } else if (event.uri != null) {
            initUiWith(event.uri)
        }
    }

    private fun initUiWith(uri: Uri) {
        soundUri = uri
        context?.run {
            val fname = JahSoundsManager.getFileName(this, uri)
            // Suggest the file name without its extension as sound name
            val list = fname.split(".")
            // For example, "track.mp3" suggests "track", but "my.song.mp3" suggests only "my",
            // because just the first piece is kept. "track" has no dot and is used whole.
            if(list.size >= 2) {
                etSoundName.setText(list[0])
            } else {
                etSoundName.setText(fname)
            }
            tvSelectedSound.text = getString(R.string.overlay_tv_selected_file, fname)
            showLayout(R.layout.overlay_content_add_sound_save)
        }
    }

    /**
     * Takes the constraints from the given layout resource and applies them to the existing views.
     * The transition must begin before applyTo, or the views jump to their new bounds without the
     * 1000 ms overshoot animation.
     */
    private fun showLayout(layoutResourceId: Int) {
        val cs = ConstraintSet()
        cs.clone(context, layoutResourceId)
        val cb = ChangeBounds()
        cb.interpolator = AnticipateOvershootInterpolator(1f)
        cb.duration = 1000
        TransitionManager.beginDelayedTransition(addNewSoundConstraint, cb)
        cs.applyTo(addNewSoundConstraint)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Any edit to the name hides a shown error.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        tvAddSoundError.hide()
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The key event is null for IME actions, so Done is matched by actionId and Enter by its
        // key code. Enter comes down and up; only the down press saves.
        if(event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            // Returning true consumes both the Enter down and up events, while any other action
            // returns false and falls through to default handling.
            if(event?.action != KeyEvent.ACTION_UP) onSaveSoundClick()
            return true
        }
        return false
    }
}
