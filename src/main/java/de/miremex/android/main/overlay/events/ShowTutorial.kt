/*
 * Overlay event for the tutorial, titled by a fixed string resource.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.R

class ShowTutorial : OverlayEvent(R.string.tutorial_title)
