package de.miremex.android.inapp.events

/**
 * Billing could not be reached or loaded; message is the reason reported.
 */
class InAppLoadingFailed(val message: String) : InAppEvents()
