/*
 * Jackson-mapped model of tune-in base strings, two read from hyphenated JSON keys.
 */
package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Tunein (
    @JsonProperty("base-m3u") val baseM3U : String,
    @JsonProperty("base-xspf") val baseXspf : String,
    val base : String
)
