/*
 * Drives the foreground notification's buttons end to end and checks what each one changes. The
 * app is launched past consent. The local helper press re-inflates the current notification,
 * clicks the view with the given id and idles the app for 100 ms. Most checks then poll with
 * until, because the player service and the notification answer later. The buttons are checked in
 * order against the player state, the shared Data object and the sound player: play, next,
 * previous, star, air horn, then the toggle back to ready-to-play.
 */
package de.miremex.android

import android.view.View
import de.miremex.android.main.sounds.JahSoundsManager
import de.miremex.android.service.Data
import de.miremex.android.service.radio.RadioPlayerManager.RadioState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @After
    fun tearDown() = AppHost.stop()

    @Test
    fun notificationShowsTheStationAndItsButtonsReachThePlayerService() {
        val main = AppHost.launchAccepted()
        setMusicVolume(main, 5)
        val stations = Data.stations.map { it.stationName }
        fun press(id: Int) {
            // The view is built anew on each press from the notification posted last, so its
            // buttons belong to the current state.
            notificationView(main).findViewById<View>(id).performClick()
            AppHost.idle(100)
        }
        assertEquals(main.getString(R.string.radio_state_ready_to_play), notificationText(main, R.id.tvNotiContent))

        press(R.id.llNotiPlayToggleButton)
        assertTrue(until { radioState() is RadioState.Playing })
        assertTrue(until { notificationText(main, R.id.tvNotiStation) == stations[0] })
        assertTrue(until { notificationText(main, R.id.tvNotiContent) == "Skyline Girls - Neon Heartbeat" })

        press(R.id.btnSkipNextStation)
        // The notification redraws on the event bus's background thread.
        assertTrue(until { notificationText(main, R.id.tvNotiStation) == stations[1] })
        assertTrue(until { radioState() is RadioState.Playing })
        press(R.id.btnSkipPrevStation)
        assertTrue(until { notificationText(main, R.id.tvNotiStation) == stations[0] })

        press(R.id.btnFavoriteStation)
        // The star is pressed after next and previous, so it lands on stations[0], the station
        // that is current again.
        assertTrue(Data.isCurrentFavoriteStation())

        // A sound long enough to still play when looked at.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 0) }
        press(R.id.btnAirHorn)
        val service = AppHost.service.get()
        // The air-horn button is expected to play exactly this first sound; the `!!` fails the
        // test if no sound exists.
        assertTrue(service.soundPlayerManager.isSoundPlaying(JahSoundsManager.getFirstSound(main)!!))

        press(R.id.llNotiPlayToggleButton)
        // Checked once, without until, so the stop must take effect within press's 100 ms idle.
        assertTrue(radioState() is RadioState.ReadyToPlay)
        assertTrue(until { notificationText(main, R.id.tvNotiContent) == main.getString(R.string.radio_state_ready_to_play) })
    }
}
