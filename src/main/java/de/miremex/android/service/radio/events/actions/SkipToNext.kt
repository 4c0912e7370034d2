package de.miremex.android.service.radio.events.actions

/**
 * This [PlayerAction] skips to the next station.
 */
class SkipToNext: PlayerAction()
