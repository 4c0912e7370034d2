/*
 * Overlay event with no arguments, keeping OverlayEvent's default title and close resources.
 */
package de.miremex.android.main.overlay.events

class ShowDebugSplashScreen : OverlayEvent()
