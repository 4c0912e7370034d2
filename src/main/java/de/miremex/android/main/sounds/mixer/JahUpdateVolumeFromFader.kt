/*
 * Carries the radio volume percent that the crossfader posts over EventBus.
 */
package de.miremex.android.main.sounds.mixer

data class JahUpdateVolumeFromFader(val volumePerCent: Int)
