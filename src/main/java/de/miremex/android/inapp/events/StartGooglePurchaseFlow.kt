package de.miremex.android.inapp.events

/**
 * Asks to start the purchase flow of the pro version.
 */
class StartGooglePurchaseFlow : InAppEvents()
