/*
 * Base for all sounds: subclasses supply id and name, and each subclass constructor sets the type
 * label.
 */
package de.miremex.android.main.sounds.model

abstract class Sound(var type: String) {
  abstract val id: Int
  abstract val name: String
}
