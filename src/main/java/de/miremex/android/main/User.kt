/*
 * Holds one user's saved app state as a single mutable record that Jackson maps to and from JSON
 * through its @JsonProperty fields, covering sound list and order, grid layout, radio stations and
 * favorites, the sleep-timer stamp and playback options.
 */
package de.miremex.android.main

import com.fasterxml.jackson.annotation.JsonProperty

import de.miremex.android.api.model.Station
import de.miremex.android.main.sounds.model.UserSound
import de.miremex.android.service.radio.model.UserStation

/**
 * Because every parameter has a default, Kotlin on the JVM also emits a no-argument constructor,
 * and each field is a var, so a deserializer can create the record and then fill it. Each instance
 * gets its own empty lists. copy() is shallow, so a copy shares these lists with the original, and
 * equals compares all nineteen properties.
 */
data class User(
        @JsonProperty var version: Int = 2,
        @JsonProperty var acceptedDsvgoVersion: Int = -1,
        @JsonProperty var isBro: Boolean = false,
        @JsonProperty var appStart: Int = 0,
        @JsonProperty var lastRateDialogShownForVersion: Int = 0,
        @JsonProperty var soundVersion: Int = 2,
        @JsonProperty var userSounds: MutableList<UserSound> = ArrayList(),
        @JsonProperty var orderOfSoundIds: MutableList<Int> = ArrayList(),
        @JsonProperty var scrollDirection: Int = 1,
        @JsonProperty var columnRowCount: Int = 3,
        @JsonProperty var userStations: MutableList<UserStation> = ArrayList(),
        @JsonProperty var lastStationSync: Long = 0,
        @JsonProperty var sleepTimerStamp: Long = 0,
        @JsonProperty var favoriteShoutcastStation: MutableList<Station> = ArrayList(),
        @JsonProperty var lastPlayedShoutcastStation: Station? = null,
        @JsonProperty var lastPlayedStationId: String? = null,
        @JsonProperty var favoriteStationIds: MutableList<String> = ArrayList(),
        @JsonProperty var keepScreenOn: Boolean = false,
        @JsonProperty var stopRadioOnOutputChange: Boolean = true
)
