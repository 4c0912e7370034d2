/*
 * A field-less MainEvent; its type alone carries the meaning.
 */
package de.miremex.android.main.events

class CopyTuneToClipboard : MainEvent()
