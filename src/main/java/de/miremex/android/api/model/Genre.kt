package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.miremex.android.main.decodeHtml

/**
 * A genre can nest its own child genrelist, forming a tree. nameDecoded is recomputed from name on
 * every read.
 */
data class Genre(
    @JsonProperty("genrelist") val genrelist: Genrelist? = null,
    @JsonProperty("name") val name: String,
    @JsonProperty("count") val count: Long? = null,
    @JsonProperty("id") val id: Long,
    @JsonProperty("haschildren") val haschildren: Boolean,
    @JsonProperty("parentid") val parentid: Long
) {
    val nameDecoded: String
        get() = decodeHtml(name)
}
