/*
 * Top-level Jackson root whose single response key holds the envelope.
 */
package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ShoutcastResponse(
    @JsonProperty("response") val response: Response
)
