/*
 * Overlay event for the FAQ, titled by a fixed string resource.
 */
package de.miremex.android.main.overlay.events

import de.miremex.android.R

class ShowFAQ : OverlayEvent(R.string.settings_pref_open_faq)
