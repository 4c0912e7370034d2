/*
 * Flips the pager's debugToggle flag on each click and posts the new value in a
 * DebugToggleAdViewEvent for the event's subscribers.
 */
package de.miremex.android.main.sounds.mixer

import android.view.View

import de.miremex.android.main.events.DebugToggleAdViewEvent

import org.greenrobot.eventbus.EventBus

/**
 * Toggle ad view for debugging
 */

internal class DebugToggleClickListener(private val soundPagerView: SoundPagerView) : View.OnClickListener {

    override fun onClick(view: View) {
        soundPagerView.debugToggle = !soundPagerView.debugToggle
        EventBus.getDefault().post(DebugToggleAdViewEvent(soundPagerView.debugToggle))
    }
}
