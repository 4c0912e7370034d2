/*
 * Response envelope carrying the data payload alongside status text and numeric code.
 */
package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Response(
    @JsonProperty("data") val data: Data,
    @JsonProperty("statusText") val statusText: String,
    @JsonProperty("statusCode") val statusCode: Long
)
