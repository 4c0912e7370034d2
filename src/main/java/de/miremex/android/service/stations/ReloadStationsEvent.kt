/*
 * An event class with no fields or behaviour; only its type carries meaning.
 */
package de.miremex.android.service.stations

class ReloadStationsEvent
