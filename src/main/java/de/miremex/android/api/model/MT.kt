/*
 * Known stream MIME types, keyed by their exact string.
 */
package de.miremex.android.api.model

enum class MT(val value: String) {
    AudioAacp("audio/aacp"),
    AudioMPEG("audio/mpeg");

    companion object {
        /**
         * Exact match only; anything else throws IllegalArgumentException.
         */
        fun fromValue(value: String) = when (value) {
            "audio/aacp" -> AudioAacp
            "audio/mpeg" -> AudioMPEG
            else         -> throw IllegalArgumentException()
        }
    }
}
