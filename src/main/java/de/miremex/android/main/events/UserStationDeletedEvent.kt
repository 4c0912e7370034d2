/*
 * A field-less MainEvent that, unlike UserStationAddedEvent, carries no station.
 */
package de.miremex.android.main.events

class UserStationDeletedEvent: MainEvent()
