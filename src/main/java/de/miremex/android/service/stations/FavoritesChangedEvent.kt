/*
 * Carries one Station as a MainEvent subclass, with no other state.
 */
package de.miremex.android.service.stations

import de.miremex.android.api.model.Station
import de.miremex.android.main.events.MainEvent

class FavoritesChangedEvent(val station: Station) : MainEvent()
