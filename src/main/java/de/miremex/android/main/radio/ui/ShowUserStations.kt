/*
 * Memberless type; MenuItem's overload shows the user stations label and count.
 */
package de.miremex.android.main.radio.ui

class ShowUserStations
