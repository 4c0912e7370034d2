/*
 * Drives the sleep timer through MainActivity's settings tab under Robolectric. openTimer opens
 * the timer overlay from the settings button, each test fills in the minutes by a preset or by
 * typing, and setTimer confirms them. The first test starts the radio, sets 30 minutes and moves
 * the main looper's clock past the deadline in two steps. The second test sets a timer, replaces
 * it and cancels it, then runs the clock past both deadlines. After each test, tearDown stops the
 * launched app.
 */
package de.miremex.android

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import de.miremex.android.service.Data
import de.miremex.android.service.radio.RadioPlayerManager.RadioState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @After
    fun tearDown() = AppHost.stop()

    /**
     * Returns the settings button, so callers can check its activated state and label after
     * setting the timer. Thread.sleep waits in wall-clock time rather than looper time.
     */
    private fun openTimer(main: MainActivity): TextView {
        AppHost.tap(R.id.tabSettings)
        // Overlays opened or closed less than a second apart are refused, as with a real user's taps.
        Thread.sleep(1100)
        val button = main.findViewById<TextView>(R.id.btnSettingsSetTimer)
        button.performClick()
        AppHost.idle(500)
        return button
    }

    private fun setTimer(main: MainActivity) {
        // This is the same 1.1 s pause as in openTimer, so the confirming tap does not follow the
        // overlay's opening too closely.
        Thread.sleep(1100)
        main.findViewById<View>(R.id.btnSetSleepTimer).performClick()
        AppHost.idle(500)
    }

    @Test
    fun sleepTimerPresetStopsTheRadioWhenItRunsOut() {
        val main = AppHost.launchAccepted()
        setMusicVolume(main, 5)
        main.bar(R.id.btnPlayStopTogglePlayer).performClick()
        assertTrue(until { radioState() is RadioState.Playing })
        val button = openTimer(main)
        main.findViewById<View>(R.id.btn30min).performClick()
        // The preset only fills the minutes field; nothing is scheduled until btnSetSleepTimer is
        // clicked.
        assertEquals("30", main.findViewById<EditText>(R.id.etMinutes).text.toString())
        setTimer(main)
        assertTrue(button.isActivated)
        assertTrue(button.text.startsWith("Sleep timer: "))

        // With 30 minutes set, idling 29 leaves about one minute, so the radio must still be
        // playing; 2 more minutes reach 31, past the deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertTrue(radioState() is RadioState.Playing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        AppHost.idle(100)
        assertTrue(radioState() is RadioState.Stopped)
        assertEquals("Sleep Timer on end", main.barInfo())
        // A stamp of 0 is expected once the timer has fired, the same value cancel leaves.
        assertEquals(0L, Data.user.sleepTimerStamp)
    }

    @Test
    fun cancelRemovesTheSleepTimer() {
        val main = AppHost.launchAccepted()
        val button = openTimer(main)
        main.findViewById<EditText>(R.id.etMinutes).setText("5")
        setTimer(main)
        assertTrue(button.isActivated)
        // Set again: the new time replaces the first, and cancel removes it.
        openTimer(main)
        main.findViewById<EditText>(R.id.etMinutes).setText("10")
        setTimer(main)
        openTimer(main)
        main.findViewById<View>(R.id.btnCancelSleepTimer).performClick()
        AppHost.idle(100)
        assertEquals(0L, Data.user.sleepTimerStamp)
        assertEquals(main.getString(R.string.settings_set_timer_idle), button.text.toString())
        // Eleven minutes is past both the 5- and 10-minute settings, so neither the replaced timer
        // nor the cancelled one may fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        AppHost.idle(100)
        assertNotEquals("Sleep Timer on end", main.barInfo())
    }
}
