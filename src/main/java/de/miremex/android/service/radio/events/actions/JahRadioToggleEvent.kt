package de.miremex.android.service.radio.events.actions

/**
 * This [PlayerAction] toggles the player on and off.
 */
class JahRadioToggleEvent: PlayerAction()
