/*
 * Exercises the player bar inside radioPlayerUi through the shared helpers bar, barInfo and shows.
 * The first test walks one play/stop cycle at low volume. It checks the hints, the clipboard copy
 * of the current title and the star toggle. The second steps next and previous through
 * Data.stations, wrapping at both ends, and shows how a starred station changes that order.
 */
package de.miremex.android

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import de.miremex.android.service.Data
import de.miremex.android.service.radio.RadioPlayerManager.RadioState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerBarTest {
    @After
    fun tearDown() = AppHost.stop()

    @Test
    fun playerBarPlaysStopsStarsCopiesTheTitleAndWarnsOfLowVolume() {
        val main = AppHost.launchAccepted()
        // Volume 1 is expected to bring up the quiet-volume hint once playback starts.
        setMusicVolume(main, 1)
        val name = main.bar(R.id.tvStationItemStationName)
        // Before anything plays, tapping the name shows the unknown-tune hint instead of copying.
        name.performClick()
        assertTrue(until(3000) { main.shows(main.getString(R.string.hint_radio_playing_tune_unknown)) })

        main.bar(R.id.btnPlayStopTogglePlayer).performClick()
        assertTrue(until { radioState() is RadioState.Playing })
        assertTrue(until(3000) { main.shows(main.getString(R.string.hint_system_volume_quiet)) })
        assertTrue(until { main.barInfo() == "Skyline Girls - Neon Heartbeat" })
        // Now that a title is known, the same tap copies it to the clipboard.
        name.performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Skyline Girls - Neon Heartbeat", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(until(3000) { main.shows(main.getString(R.string.hint_current_track_in_clipboard, "Skyline Girls - Neon Heartbeat")) })

        main.bar(R.id.btnFavorite).performClick()
        assertTrue(Data.isCurrentFavoriteStation())
        // A second tap on the star takes the station off the favorites again.
        main.bar(R.id.btnFavorite).performClick()
        assertFalse(Data.isCurrentFavoriteStation())

        main.bar(R.id.btnPlayStopTogglePlayer).performClick()
        AppHost.idle(200)
        assertTrue(radioState() is RadioState.ReadyToPlay)
        assertEquals(main.getString(R.string.radio_state_ready_to_play), main.barInfo())
    }

    @Test
    fun nextAndPreviousCycleThroughTheStationsAndWrapAround() {
        val main = AppHost.launchAccepted()
        fun shown() = (main.bar(R.id.tvStationItemStationName) as TextView).text.toString()
        val stations = Data.stations.map { it.stationName }
        assertEquals(stations.first(), shown())
        // Previous from the first station wraps to the last one.
        main.bar(R.id.btnSkipPreviousStation).performClick()
        AppHost.idle(100)
        assertEquals(stations.last(), shown())
        main.bar(R.id.btnSkipNextStation).performClick()
        // Two nexts without idling in between: the first wraps from the last station to
        // stations[0], the second moves on to stations[1].
        main.bar(R.id.btnSkipNextStation).performClick()
        AppHost.idle(100)
        assertEquals(stations[1], shown())
        // A starred station comes before the directory's, so next from it goes on to the first
        // other station.
        main.bar(R.id.btnFavorite).performClick()
        main.bar(R.id.btnSkipNextStation).performClick()
        AppHost.idle(100)
        assertEquals(stations[0], shown())
        main.bar(R.id.btnSkipPreviousStation).performClick()
        AppHost.idle(100)
        // Previous from stations[0] returns to the starred station, which now comes first.
        assertEquals(stations[1], shown())
    }
}
