package de.miremex.android.inapp.events

/**
 * Common abstract base for the in-app purchase events in this package.
 */
abstract class InAppEvents
