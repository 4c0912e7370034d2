package de.miremex.android.service.radio.events

import de.miremex.android.service.radio.model.BaseStation

/**
 * Event carrying the selected [BaseStation].
 */
class ShowSelectedStation(val station: BaseStation)
