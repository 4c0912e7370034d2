/*
 * A field-less MainEvent whose receivers react to its type alone.
 */
package de.miremex.android.main.events

class OpenFileChooser : MainEvent()
