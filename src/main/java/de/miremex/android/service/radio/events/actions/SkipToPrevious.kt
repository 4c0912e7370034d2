package de.miremex.android.service.radio.events.actions

/**
 * This [PlayerAction] skips to the previous station.
 */
class SkipToPrevious: PlayerAction()
