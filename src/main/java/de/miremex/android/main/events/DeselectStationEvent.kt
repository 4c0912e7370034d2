/*
 * A MainEvent wrapping one BaseStation reference and nothing else.
 */
package de.miremex.android.main.events

import de.miremex.android.service.radio.model.BaseStation

class DeselectStationEvent(val station: BaseStation) : MainEvent() {
}
