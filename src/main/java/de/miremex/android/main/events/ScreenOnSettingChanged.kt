/*
 * A MainEvent with an empty primary constructor, carrying no fields.
 */
package de.miremex.android.main.events

class ScreenOnSettingChanged() : MainEvent()
