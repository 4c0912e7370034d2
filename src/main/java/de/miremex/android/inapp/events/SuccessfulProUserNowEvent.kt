package de.miremex.android.inapp.events

/**
 * The pro version purchase went through; the user is pro now.
 */
class SuccessfulProUserNowEvent : InAppEvents()
