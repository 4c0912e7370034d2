package de.miremex.android.service.radio.events.actions

import de.miremex.android.service.radio.model.BaseStation

/**
 * This action command expects a new [station] to be set. If [autoPlay] it should start playing the
 * new station right away
 */
data class SetNewStation(val station: BaseStation, val autoPlay: Boolean): PlayerAction()
