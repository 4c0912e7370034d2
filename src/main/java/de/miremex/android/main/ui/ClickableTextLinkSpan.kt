package de.miremex.android.main.ui

import android.text.style.ClickableSpan

/**
 * Link span inside a text; it is drawn in the TextView's link colour. Subclasses implement onClick.
 */
abstract class ClickableTextLinkSpan : ClickableSpan()
