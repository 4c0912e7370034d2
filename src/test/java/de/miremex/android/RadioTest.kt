/*
 * Holds helpers that the other test files share, plus the radio playback tests. until polls by
 * idling 100 ms at a time. find walks a view tree for a TextView with exact text, and tap climbs
 * from that view to the nearest parent that reacts to clicks. The bar and notification helpers
 * read the player UI and the foreground notification, so tests compare what a user sees. The tests
 * tune stations from the list, from search and from event-bus posts. They then check the Playing,
 * Error and Stopped states together with the texts, including the noisy-audio broadcast and ICY
 * title polling against a second local server.
 */
package de.miremex.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.miremex.android.service.Data
import de.miremex.android.service.radio.RadioPlayerManager.RadioState
import de.miremex.android.service.radio.events.actions.SetNewStation
import de.miremex.android.service.radio.model.UserStation
import de.miremex.stubs.shoutcast.ShoutcastStandIn
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Paths

/** Runs the app until [cond] holds (at most [maxMs] of app time); worker threads answer meanwhile. */
internal fun until(maxMs: Long = 20000, cond: () -> Boolean): Boolean {
    var waited = 0L
    while (!cond() && waited < maxMs) {
        AppHost.idle(100)
        waited += 100
    }
    // cond is evaluated once more after the loop, so a condition that turns true on the last idle
    // still counts. A maxMs of 300 allows at most three idle steps.
    return cond()
}

internal fun find(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    // Searches depth first, children in index order. The sequence stops at the first hit, so the
    // earliest match in that order wins.
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
    else -> null
}

/** Taps the view showing [text] where a user would: the nearest view that reacts to clicks. */
internal fun tap(root: View, text: String) {
    // When the text is absent, the failure message lists the visible texts.
    var v: View? = find(root, text) ?: error("no '$text' in ${AppHost.visibleTexts(root)}")
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    // The `!!` fails if no ancestor has a click listener.
    v!!.performClick()
}

/**
 * Scoped to radioPlayerUi, so an id that also exists elsewhere, such as btnSkipNextStation in the
 * notification, picks the bar's view.
 */
internal fun MainActivity.bar(id: Int): View = findViewById<View>(R.id.radioPlayerUi).findViewById(id)
internal fun MainActivity.barInfo() = (bar(R.id.tvRadioStationInfo) as TextView).text.toString()
/**
 * Substring match over the whole window, so a hint matches even inside longer text.
 */
internal fun MainActivity.shows(text: String) = AppHost.visibleTexts(window.decorView).any { it.contains(text) }
internal fun radioState() = AppHost.service.get().radioPlayerManager.state

/** The foreground notification as the system draws it. */
internal fun notificationView(main: MainActivity): View {
    val nm = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Renders the notification's RemoteViews into a new FrameLayout on each call, so the texts are
    // those of the notification posted last under that id.
    return shadowOf(nm).getNotification(5101982).contentView.apply(main.applicationContext, FrameLayout(main.applicationContext))
}

internal fun notificationText(main: MainActivity, id: Int) =
    notificationView(main).findViewById<TextView>(id).text.toString()

internal fun setMusicVolume(main: MainActivity, volume: Int) =
    (main.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @After
    fun tearDown() = AppHost.stop()

    private fun stationsPage(main: MainActivity): RecyclerView {
        AppHost.tap(R.id.tabStations, 500)
        return main.findViewById(R.id.rvStations)
    }

    @Test
    fun tappedStationIsTunedInAndPlaysWithItsTitleInBarAndNotification() {
        val main = AppHost.launchAccepted()
        setMusicVolume(main, 5)
        val list = stationsPage(main)
        tap(list, main.getString(R.string.menu_show_500))
        // The Top 500 page lists stations by listeners; the fifth one's StreamTitle block is 48 bytes,
        // an exact multiple of 16.
        assertTrue(until { find(list, "Smooth Jazz Cafe") != null || false.also { list.scrollBy(0, 100) } })
        tap(list, "Smooth Jazz Cafe")
        // Right after the tap the bar shows the preparing text, before the stream opens.
        assertEquals(main.getString(R.string.radio_state_preparing), main.barInfo())
        assertTrue(until { radioState() is RadioState.Playing })
        assertTrue(until { main.barInfo() == "Velvet Quartet - Late Evening Sax" })
        assertEquals("Smooth Jazz Cafe", (main.bar(R.id.tvStationItemStationName) as TextView).text.toString())
        assertTrue(until { notificationText(main, R.id.tvNotiContent) == "Velvet Quartet - Late Evening Sax" })
        assertEquals("Smooth Jazz Cafe", notificationText(main, R.id.tvNotiStation))
    }

    @Test
    fun stationNotBroadcastingPlaylistWithoutLinksAndNoNetworkEndInTheErrorText() {
        val main = AppHost.launchAccepted()
        setMusicVolume(main, 5)
        val list = stationsPage(main)
        main.findViewById<EditText>(R.id.etSearchInput).setText("Silent")
        main.findViewById<View>(R.id.btnSearchStations).performClick()
        assertTrue(until { find(list, "Silent Sunsplash") != null })
        tap(list, "Silent Sunsplash")
        // The expected text joins the generic stream error and the reason with " - ".
        val notBroadcasting = main.getString(R.string.error_stream) + " - " +
            main.getString(R.string.error_station_not_broadcasting)
        assertTrue(until { main.barInfo() == notBroadcasting })
        assertTrue(radioState() is RadioState.Error)
        assertTrue(until { notificationText(main, R.id.tvNotiContent) == notBroadcasting })

        // A playlist without a stream link ends in the same error.
        main.findViewById<EditText>(R.id.etSearchInput).setText("Lost Signal")
        main.findViewById<View>(R.id.btnSearchStations).performClick()
        assertTrue(until { find(list, "Lost Signal FM") != null })
        tap(list, "Lost Signal FM")
        // The station name is checked too, because the previous station is already in Error.
        assertTrue(until { radioState() is RadioState.Error && Data.currentStation.stationName == "Lost Signal FM" })
        // The bar hears of it on the main thread, after the parser's thread has set the state.
        assertTrue(until { main.barInfo().endsWith(main.getString(R.string.error_station_not_broadcasting)) })

        // A playlist that cannot be fetched ends in the same error.
        AppHost.serverDown {
            // Tuned by posting the event directly, so it happens while the server is down.
            EventBus.getDefault().post(SetNewStation(Data.stations.first { it.stationName == "Smooth Jazz Cafe" }, true))
            assertTrue(until { radioState() is RadioState.Error && Data.currentStation.stationName == "Smooth Jazz Cafe" })
        }

        // With no active network, the play toggle shows the no-network text at once.
        shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        main.bar(R.id.btnPlayStopTogglePlayer).performClick()
        AppHost.idle(200)
        assertEquals(main.getString(R.string.error_no_network), main.barInfo())
    }

    @Test
    fun outputChangeStopsTheRadioOnlyWhenTheSettingIsOn() {
        val main = AppHost.launchAccepted()
        setMusicVolume(main, 5)
        AppHost.tap(R.id.tabSettings)
        val setting = main.findViewById<View>(R.id.btnStopRadioOnOutputChange)
        // Counts live threads named ExoPlayer:Playback; getting back to the count from before
        // playback shows the player was released.
        fun playerThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }
        val threadsBefore = playerThreads()
        // Turns the setting off before playing, so the noisy broadcast below must not stop the
        // radio.
        setting.performClick()
        assertFalse(Data.user.stopRadioOnOutputChange)
        main.bar(R.id.btnPlayStopTogglePlayer).performClick()
        assertTrue(until { main.barInfo() == "Skyline Girls - Neon Heartbeat" })
        // Sent through the app, so the receiver it registered for this action gets it.
        main.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AppHost.idle(300)
        assertTrue(radioState() is RadioState.Playing)

        setting.performClick()
        main.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AppHost.idle(300)
        assertTrue(radioState() is RadioState.Stopped)
        assertEquals("Player stopped, audio output changed", main.barInfo())
        // The stopped player is released.
        assertTrue(until { playerThreads() == threadsBefore })
    }

    @Test
    fun icyBlocksWithoutStreamTitleAreSkippedAndUncleanTitlesStopThePolling() {
        // Streams for this run: one whose title cannot be read as a StreamTitle, one with an advert.
        File("target/icy").mkdirs()
        File("target/icy/stations.json").writeText("""{"stations": [
            {"id": 1, "name": "Quote FM", "br": 128, "lc": 1, "ct": "Bob's Band - Quote Song"},
            {"id": 2, "name": "Ad Break FM", "br": 128, "lc": 1, "ct": "Advert - Station Jingle"}]}""")
        val icy = ShoutcastStandIn.start(0, Paths.get("target/icy/stations.json"))
        // try/finally stops the second server even when an assertion fails.
        try {
            val main = AppHost.launchAccepted()
            setMusicVolume(main, 5)
            val playing = main.getString(R.string.radio_state_playing)
            val stopped = main.getString(R.string.icy_state_stopped)
            // Requests ICY metadata up to three times and waits up to 4 s each time for the bar to
            // leave the playing text. any returns true at the first change.
            fun pollThrice(): Boolean = (1..3).any {
                (radioState() as RadioState.Playing).icyStreamManager.requestIcyMetaData(Data.currentStation)
                until(4000) { main.barInfo() != playing }
            }

            // Tuned in as a tap on an own station's row does.
            EventBus.getDefault().post(SetNewStation(UserStation("q", "Quote FM", icy.baseUrl() + "stream/1"), true))
            assertTrue(until { radioState() is RadioState.Playing })
            // The quoted title is never shown, so after three tries the bar still has the plain
            // playing text.
            assertFalse(pollThrice())
            assertEquals(playing, main.barInfo())

            EventBus.getDefault().post(SetNewStation(UserStation("a", "Ad Break FM", icy.baseUrl() + "stream/2"), true))
            assertTrue(until { radioState() is RadioState.Playing })
            assertTrue(pollThrice())
            // The advert title stops the polling, and the bar and the notification both show the
            // stopped text.
            assertEquals(stopped, main.barInfo())
            assertEquals(stopped, notificationText(main, R.id.tvNotiContent))
        } finally {
            icy.stop()
        }
    }
}
