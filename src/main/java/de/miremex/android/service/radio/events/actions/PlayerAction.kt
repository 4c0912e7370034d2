package de.miremex.android.service.radio.events.actions

/**
 * Base class for the player related actions.
 */
abstract class PlayerAction
