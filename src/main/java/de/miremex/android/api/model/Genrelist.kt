/*
 * Jackson-bound wrapper for a genre array; genres may nest further lists.
 */
package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Genrelist(
    @JsonProperty("genre") val genre: List<Genre>
)
