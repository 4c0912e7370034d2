package de.miremex.android.main.events

/** Open external URL
 */
class OpenExternalUrl(val url: String) : MainEvent()
