/*
 * Carries a selected page index; it extends MainEvent, not SoundEvent.
 */
package de.miremex.android.main.sounds.events

import de.miremex.android.main.events.MainEvent

class PageIndexChanged(val selectedPage: Int) : MainEvent()
