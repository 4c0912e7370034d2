package de.miremex.android.service.radio.events.update

/**
 * Sent each time new Icy metadata is received from the stream.
 */
data class IcyMetaDataChangeEvent(val newInfo: String)
