/*
 * Jackson-bound station record exposed through BaseStation overrides. The accessors map raw fields
 * onto that contract, HTML-decoding the name, the genre labels and any title set later.
 * getStreamUrl reads the first entry of streamUrlList, which starts empty, so it returns an empty
 * string until the list is filled.
 */
package de.miremex.android.api.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.miremex.android.main.decodeHtml
import de.miremex.android.service.radio.model.BaseStation

data class Station(
    @JsonProperty("br") val br: Long,
    @JsonProperty("genre3") val genre3: String? = null,
    @JsonProperty("genre4") val genre4: String? = null,
    @JsonProperty("mt") val mt: String,
    @JsonProperty("lc") val lc: Long,
    @JsonProperty("name") val name: String,
    @JsonProperty("genre") val genre: String,
    @JsonProperty("genre2") val genre2: String? = null,
    @JsonProperty("logo") val logo: String? = null,
    @JsonProperty("id") val id: Long,
    @JsonProperty("ml") val ml: Long,
    @JsonProperty("ct") var ct: String? = null,
    @JsonProperty("genre5") val genre5: String? = null
) : BaseStation() {
    var hasNestedStreamUrl: Boolean = false
    var streamUrlList: List<String> = emptyList()

    override fun getStationIcon(): String? {
        return this.logo
    }

    override val stationId: String get() {
        return this.id.toString()
    }

    override val stationName: String get() {
        return decodeHtml(this.name)
    }

    override fun getStreamUrl(): String {
        // ifEmpty substitutes a one-element list, so index 0 never throws.
        return this.streamUrlList.ifEmpty { listOf("") }[0]
    }

    override fun getCurrentTitle(): String? {
        return this.ct
    }

    override fun setCurrentTitle(newTitle: String?) {
        // Null clears the title; otherwise the title is stored decoded, while a ct read from JSON
        // stays raw.
        this.ct = newTitle?.let { decodeHtml(it) }
    }

    private fun getGenreLabels(): List<String> {
        fun checkIfGenreExist(value: String?): Boolean {
            // Rejects null, the empty string, and the literal string "null".
            return (value?.length ?: 0) > 0 && value != "null"
        }

        val labels = mutableListOf<String>()

        if (checkIfGenreExist(this.genre)) {
            labels.add(decodeHtml(this.genre))
        }

        if (checkIfGenreExist(this.genre2)) {
            // The !! cannot fail because the check above already rejected null.
            labels.add(decodeHtml(this.genre2!!))
        }

        if (checkIfGenreExist(this.genre3)) {
            labels.add(decodeHtml(this.genre3!!))
        }

        if (checkIfGenreExist(this.genre4)) {
            labels.add(decodeHtml(this.genre4!!))
        }

        if (checkIfGenreExist(this.genre5)) {
            labels.add(decodeHtml(this.genre5!!))
        }

        return labels
    }

    fun getGenreFormattedString(): String {
        var string = ""
        // Labels come out in genre, genre2 … genre5 order, each followed by a comma and a space;
        // for example, Rock and Pop give "Rock, Pop, " before the trailing separator is trimmed.
        getGenreLabels().forEach { g -> string += "$g, " }
        if (string.isNotEmpty()) {
            string = string.removeSuffix(", ")
        }
        return string
    }
}
