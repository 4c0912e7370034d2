/*
 * A data class MainEvent naming one of two fader hints, where each constant stores its hint string
 * resource id.
 */
package de.miremex.android.main.events

import de.miremex.android.R

data class ShowFaderAnimationEvent(val faderAnimation: FaderAnimation) : MainEvent() {
    enum class FaderAnimation(val txtId : Int) {
        RADIO_QUIET(R.string.hint_radio_volume_quiet),
        SOUNDS_QUIET(R.string.hint_sounds_volume_quiet)
    }

}
