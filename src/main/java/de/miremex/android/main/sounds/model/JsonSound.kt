/*
 * Holds one sound entry read from JSON: a numeric id, a name and a source string.
 */
package de.miremex.android.main.sounds.model

data class JsonSound(
  val id: Int,
  val name: String,
  val source: String
)
