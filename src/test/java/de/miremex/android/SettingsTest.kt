/*
 * Checks the settings page: buttons that open overlays, footer links that load bundled HTML pages
 * into a WebView, buttons that start VIEW or SEND intents, the last-sync text and two toggles.
 * openSettings waits for the station sync first. overlayOf opens an overlay, reads its title and
 * closes it with back. started takes the next activity the app started from Robolectric's shadow
 * application, so each check uses up one intent, in order.
 */
package de.miremex.android

import android.content.Intent
import android.media.AudioManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import de.miremex.android.service.Data
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After
    fun tearDown() = AppHost.stop()

    private lateinit var main: MainActivity

    private fun openSettings() {
        main = AppHost.launchAccepted()
        // The sync time is formatted when the page is built: wait for the station sync first.
        for (i in 0 until 100) if (Data.user.lastStationSync == 0L) AppHost.idle(100)
        AppHost.tap(R.id.tabSettings)
    }

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        AppHost.idle(300)
    }

    /** Taps [tap], returns the title of the overlay it opened and closes it with back. */
    private fun overlayOf(tap: () -> Unit): String {
        tap()
        AppHost.idle(500)
        val title = main.findViewById<TextView>(R.id.tvHeaderTitle).text.toString()
        // Back must close the overlay; the null check confirms it before the next one opens.
        main.onBackPressed()
        AppHost.idle(500)
        assertNull(main.supportFragmentManager.findFragmentByTag("Overlay"))
        Thread.sleep(1050) // the app drops overlay calls within 1 s (wall clock) of the last one
        return title
    }

    private fun started(): Intent = shadowOf(main.application).nextStartedActivity

    @Test
    fun overlayControlsAndLegalLinksOpenTheirOverlays() {
        openSettings()
        assertEquals(main.getString(R.string.menu_add_new_station), overlayOf { click(R.id.btnAddNewStation) })
        assertEquals(main.getString(R.string.overlay_add_new_sound_title), overlayOf { click(R.id.btnAddNewSound) })
        assertEquals(main.getString(R.string.settings_pref_open_faq), overlayOf { click(R.id.btnOpenFaq) })
        assertEquals(main.getString(R.string.tutorial_title), overlayOf { click(R.id.btnOpenHowToUse) })

        val footer = main.findViewById<TextView>(R.id.tvFooter)!!
        val text = footer.text as Spanned
        val pages = mapOf(R.string.settings_btn_imprint to "imprint.html",
                R.string.settings_btn_terms_of_usage to "terms_and_conditions.html",
                R.string.settings_btn_privacy to "privacy_policy.html")
        for ((label, page) in pages) {
            val at = text.indexOf(main.getString(label))
            // The link is found by the label's position in the footer text; single fails if that
            // spot has no link or more than one.
            val link = text.getSpans(at, at + 1, ClickableSpan::class.java).single()
            var loaded: String? = null
            val title = overlayOf {
                link.onClick(footer)
                AppHost.idle(300)
                // Read inside the lambda, while the overlay and its WebView still exist, before
                // back closes them.
                loaded = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            }
            assertEquals(main.getString(label), title)
            assertEquals("file:///android_asset/$page", loaded)
            // The asset must exist and be non-empty, not only be referenced.
            assertTrue(main.assets.open(page).use { it.readBytes().isNotEmpty() })
        }
    }

    @Test
    fun linkButtonsStartIntentsAndTogglesAreApplied() {
        openSettings()
        val urls = mapOf(R.id.btnWatchTutorial to "https://www.youtube.com/watch?v=A62lZEk-F-I",
                R.id.ivRazzzonesLogo to "https://sound-partner.example/",
                R.id.ivShoutcastLogo to "https://www.shoutcast.com",
                R.id.loadYoPress to main.getString(R.string.app_link_yo),
                R.id.loadDrumPress to main.getString(R.string.app_link_db),
                R.id.btnLoadMireMex to main.getString(R.string.app_link_jah),
                R.id.btnRate to "market://details?id=${BuildConfig.APPLICATION_ID}")
        // Each click must start exactly one VIEW intent with the mapped URL, taken in map order.
        for ((id, url) in urls) {
            click(id)
            val intent = started()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        assertFalse(main.findViewById<View>(R.id.loadAllPress).isShown)

        click(R.id.btnSendFeedback)
        // Feedback and share start a chooser, so the SEND intent itself is the chooser's
        // EXTRA_INTENT.
        val mail = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("support@radio-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        click(R.id.btnShare)
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!
                .contains("https://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}"))

        // Formats lastStationSync with a medium date, a short time and the default locale, so it
        // matches the page text exactly.
        val sync = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                .format(Date(Data.user.lastStationSync))
        assertEquals(main.getString(R.string.settings_last_station_sync, sync),
                main.findViewById<TextView>(R.id.tvLastStationSync).text.toString())

        val container = main.findViewById<View>(R.id.mainContainer)
        assertFalse(container.keepScreenOn)
        click(R.id.btnKeepScreenOn)
        assertTrue(container.keepScreenOn)
        assertTrue(main.findViewById<View>(R.id.btnKeepScreenOn).isSelected)

        // Tuning in a station arms the headphone-unplug receiver; turning the setting off reaches
        // the player, which lets go of it.
        fun noisyReceivers() = shadowOf(main.application).registeredReceivers
                .count { it.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY) }
        // The count covers all registered receivers, so a second registration for the same action
        // would show as 2.
        click(R.id.btnSkipNextStation)
        assertEquals(1, noisyReceivers())
        click(R.id.btnStopRadioOnOutputChange)
        assertFalse(Data.user.stopRadioOnOutputChange)
        assertEquals(0, noisyReceivers())
    }
}
