/*
 * A built-in sound backed by a raw resource id and typed "jahSound"; id defaults to -1 when not
 * given.
 */
package de.miremex.android.main.sounds.model

data class MireMexSound(
  override val id: Int = -1,
  override val name: String,
  var rawResourceId: Int
) : Sound(type = "jahSound")
