/*
 * Jackson-mapped model holding an optional station list and its tune-in bases.
 */
package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Stationlist(
    @JsonProperty val station: List<Station>? = null,
    @JsonProperty val tunein: Tunein
)
