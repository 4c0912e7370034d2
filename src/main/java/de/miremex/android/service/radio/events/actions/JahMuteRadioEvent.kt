package de.miremex.android.service.radio.events.actions

/**
 * This [PlayerAction] mutes or unmutes the player.
 */
data class JahMuteRadioEvent(val mute: Boolean): PlayerAction()
