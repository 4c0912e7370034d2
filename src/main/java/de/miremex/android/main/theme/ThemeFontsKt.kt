@file:JvmName("ThemeFontsKt")

package de.miremex.android.main.theme

/**
 * The miremex flavor of this extensions
 *
 * @return true if the device runs the miremex version
 */
fun isMireMex() = "allpress" == Variants.MireMex.flavor

/**
 * The allpress flavor of this extensions
 *
 * @return true if the device runs the allpress version
 */
fun isAllPress() = "allpress" == Variants.AllPress.flavor

/**
 * The yopress flavor of this extensions
 *
 * @return true if the device runs the yopress version
 */
fun isYoPress() = "allpress" == Variants.YoPress.flavor
