/*
 * Maps each app variant to the flavor string that the theme checks compare against.
 */
package de.miremex.android.main.theme

enum class Variants(val flavor: String) {
  AllPress(flavor = "allpress"),
  DrumPress(flavor = "drumbass"),
  MireMex(flavor = "miremex"),
  YoPress(flavor = "yopress")
}
