/*
 * A sound chosen by the user, located by a stored URI string and typed "userSound".
 */
package de.miremex.android.main.sounds.model

data class UserSound(
  override val id: Int,
  override val name: String,
  val uriString: String
) : Sound(type = "userSound")
