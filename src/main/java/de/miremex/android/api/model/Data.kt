/*
 * Jackson-bound response payload; genre and station lists stay null when absent.
 */
package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Data(
    @JsonProperty("genrelist") val genrelist: Genrelist? = null,
    @JsonProperty("stationlist") val stationlist: Stationlist? = null
)
