/*
 * Top-level helpers used across the main screen: network state, dp/px conversion,
 * HTML-to-plain-text, view measuring and visibility, RecyclerView snapping, version and device
 * strings, keyboard hiding, raw resource reading and slider-to-volume mapping. The functions keep
 * no shared state and each one stands alone. Several read the system display metrics, and the
 * screen-size helpers cast their Context to Activity, so callers must pass an Activity there. The
 * @JvmName wrappers expose the extension members under plain names for Java callers.
 */
package de.miremex.android.main

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.text.Html
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import de.miremex.android.BuildConfig
import de.miremex.android.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringWriter

/**
 * Returns false both when activeNetworkInfo is null and when a network exists but is not
 * connected.
 */
fun isNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetworkInfo
    return activeNetwork?.isConnected == true
}

/**
 * Converts pixels to dp by dividing by the system density and truncating. For example, 150 px at
 * density 3.0 gives 50.
 */
val Int.dp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Converts dp to pixels and truncates toward zero. For example, 48 at density 2.75 gives 132, and
 * 10 at 2.75 gives 27.5, which becomes 27.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
/**
 * Java sees this as getPxOf, which returns the same value as the px property.
 */
@JvmName("getPxOf") fun Int.getPx(): Int = px
val minSoundButtonSize: Int get() = 48.px // smallest sound button side: 48 dp, the minimum touch target

@Suppress("DEPRECATION")
val String.decodedHtml: String
    get() {
        // The check is strictly greater than N, so API 24 itself still takes the one-argument
        // branch. Both branches call toString, which drops all spans and keeps only plain text.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(this).toString()
        }
    }

/**
 * Function form of decodedHtml for callers that cannot use the extension property.
 */
fun decodeHtml(text: String): String = text.decodedHtml

/**
 * Measures with an unconstrained width and an exact height of 0, so measuredWidth is the view's
 * preferred width. Calling measure() overwrites the view's current measured size.
 */
fun measureWidth(view: View): Int {
    val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY)
    view.measure(w, h)
    return view.measuredWidth
}

/**
 * Uses snapMode for both the vertical and horizontal preference, so the item lands at the start
 * (the default) in either orientation. Nothing happens when no layoutManager is attached.
 */
fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
    val smoothScroller = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return snapMode
        }

        override fun getHorizontalSnapPreference(): Int {
            return snapMode
        }
    }
    smoothScroller.targetPosition = position
    layoutManager?.startSmoothScroll(smoothScroller)
}

/**
 * Writes visibility only when it differs from VISIBLE.
 */
fun View.show() {
    if (visibility != View.VISIBLE) visibility = View.VISIBLE
}

/**
 * Uses GONE rather than INVISIBLE, so the view also gives up its layout space.
 */
fun View.hide() {
    if (visibility != View.GONE) visibility = View.GONE
}
/**
 * Java-facing names showView and hideView forward to the extension functions.
 */
@JvmName("showView") fun show(view: View) = view.show()
@JvmName("hideView") fun hide(view: View) = view.hide()

/**
 * Reads versionName for this app's own package. It returns an empty string if the lookup throws
 * NameNotFoundException.
 */
fun getAppVersion(context: Context): String {
    var version = ""
    try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        version = pInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return version
}

/**
 * Builds three lines: the app name with the BuildConfig version, then the SDK level and device
 * identifiers, then density and screen pixels, for example "Density: 2.75, Screen: 1080x2220". It
 * uses BuildConfig.VERSION_NAME rather than the PackageManager lookup in getAppVersion.
 */
fun createVersionInfo(context: Context): String {
    var versionInfo = "${context.getString(R.string.app_name)} v${BuildConfig.VERSION_NAME}"
    versionInfo += "\nSDK ${Build.VERSION.SDK_INT} Device: ${Build.BRAND} - ${Build.MODEL}  (${Build.DEVICE} - ${Build.MANUFACTURER})"
    versionInfo += context.resources.run { "\nDensity: ${this.displayMetrics.density}, Screen: ${this.displayMetrics.widthPixels}x${this.displayMetrics.heightPixels}" }
    return versionInfo
}


/**
 * The context must be an Activity, otherwise the cast throws ClassCastException. The result is the
 * default display's height in pixels.
 */
fun getDeviceHeight(context: Context): Int {
    val displaymetrics = DisplayMetrics()
    (context as Activity).windowManager.defaultDisplay.getMetrics(displaymetrics)
    return displaymetrics.heightPixels
}

/**
 * Elapsed time since a currentTimeMillis timestamp, so a timestamp taken 250 ms ago yields
 * "250ms". A future timestamp gives a negative number.
 */
fun getOffsetMsString(timestamp: Long): String = "${System.currentTimeMillis() - timestamp}ms"

/**
 * Has the same Activity requirement as getDeviceHeight and returns the width in pixels.
 */
fun getDeviceWidth(context: Context): Int {
    val displaymetrics = DisplayMetrics()
    (context as Activity).windowManager.defaultDisplay.getMetrics(displaymetrics)
    return displaymetrics.widthPixels
}

/**
 * A null view only logs an error. Otherwise the soft keyboard tied to the view's window token is
 * hidden.
 */
fun hideKeyboard(context: Context, view:View?) {
    if (view == null) {
        L.e("Cannot hide Keyboard on null View!")
        return
    }
    val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Null or empty text sets the view to GONE and leaves its old text in place. Any other text is set
 * and the view is made visible.
 */
fun TextView.setTextOrHide(text: String?) {
    if (text != null && text.isNotEmpty()) {
        setText(text)
        visibility = View.VISIBLE
    } else visibility = View.GONE
}

/**
 * Returns false for null, for strings shorter than 5 characters, and for strings containing
 * "HTTP", "IMAGE" or "Advert"; the match is case-sensitive. For example, "IMAGE 01" is false and
 * "Song Title" is true.
 */
fun isCleanCurrentTitle(stringToCheck: String?): Boolean {
    return if (stringToCheck != null && stringToCheck.length >= 5) {
        !stringToCheck.contains("HTTP") && !stringToCheck.contains("IMAGE") && !stringToCheck.contains(
            "Advert"
        )
    } else false
}

/**
 * Reads the whole raw resource as UTF-8 text in 1024-char chunks. Any exception is logged and
 * turns the result into null, and use closes the stream.
 */
fun parseJsonToString(context: Context, resourceId: Int): String? {
    return try {
        val writer = StringWriter()
        val buffer = CharArray(1024)

        context.resources.openRawResource(resourceId).use { stream ->
            val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
            var n: Int
            // Stores the read count in n before comparing it, because -1 marks the end of the
            // stream.
            while (reader.read(buffer).also { n = it } != -1) {
                writer.write(buffer, 0, n)
            }
        }
        writer.toString()
    } catch (e: Exception) {
        L.e("Error onn parse local xml file: $e")
        null
    }
}

/**
 * Positions below 50 scale linearly (30 gives 60, 49 gives 98), and 50 or above gives 100.
 */
fun getRadioVolumeInPercent(progressPosition: Int): Int {
    return if (progressPosition < 50) progressPosition * 2 else 100
}

/**
 * Positions up to 50 give 100, and above 50 the value falls 2 per step: 75 gives 50 and 100 gives
 * 0. Combined with the radio mapping, position 50 means full volume for both.
 */
fun getSoundVolumeInPercent(progressPosition: Int): Int {
    return if (progressPosition > 50) (100 - (progressPosition - 50) * 2) else 100
}
