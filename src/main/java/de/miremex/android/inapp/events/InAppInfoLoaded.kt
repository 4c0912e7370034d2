package de.miremex.android.inapp.events

/**
 * Price and purchases were loaded from billing.
 */
class InAppInfoLoaded : InAppEvents()
