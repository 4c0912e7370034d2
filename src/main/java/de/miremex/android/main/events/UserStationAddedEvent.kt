/*
 * A MainEvent holding the UserStation instance passed at construction.
 */
package de.miremex.android.main.events

import de.miremex.android.service.radio.model.UserStation

class UserStationAddedEvent(val userStation: UserStation): MainEvent()
