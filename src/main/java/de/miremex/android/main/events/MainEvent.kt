/*
 * Memberless abstract base type shared by every event class that extends it.
 */
package de.miremex.android.main.events

abstract class MainEvent
