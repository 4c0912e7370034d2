package de.miremex.android.service.radio.events.update

/**
 * Sent when the Icy metadata has stopped.
 */
class IcyMetaStoppedEvent
