/*
 * Memberless class; instances carry no data, so only the type matters.
 */
package de.miremex.android.main.radio.ui

class ShoutcastLogoModel
