package de.miremex.android.inapp.events

/**
 * Asks for a new connection to billing.
 */
class ReloadInApp : InAppEvents()
