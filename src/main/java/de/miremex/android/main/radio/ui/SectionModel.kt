/*
 * Header text plus a flag telling SectionItem to show a chevron.
 */
package de.miremex.android.main.radio.ui

class SectionModel(val message: String, val showBack: Boolean = false)
