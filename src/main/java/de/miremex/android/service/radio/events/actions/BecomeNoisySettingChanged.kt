package de.miremex.android.service.radio.events.actions

/**
 * Sent when the become-noisy setting was changed.
 */
class BecomeNoisySettingChanged: PlayerAction()
