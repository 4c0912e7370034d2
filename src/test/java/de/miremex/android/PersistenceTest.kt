/*
 * Checks that settings and favorites survive restarts, and that the rate-us overlay appears only
 * on the expected starts. start launches without touching prefs. restart stops the host first, so
 * each run reads what the previous run saved and increments appStart. rateOverlayShown tells the
 * rate overlay apart by its header title, because any overlay fragment is tagged "Overlay".
 */
package de.miremex.android

import android.view.View
import android.widget.TextView
import de.miremex.android.api.model.Station
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.User
import de.miremex.android.service.Data
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @After
    fun tearDown() = AppHost.stop()

    private lateinit var main: MainActivity

    /** Starts the app (again) and runs it past the splash and the rate check's 5 s delay. */
    private fun start() {
        main = AppHost.launch()
        AppHost.idle(1200 + 2100 + 5100)
    }

    private fun restart() {
        AppHost.stop()
        start()
    }

    private fun rateOverlayShown(): Boolean {
        // No fragment tagged "Overlay" means no overlay at all. requireView throws if the fragment
        // has no view.
        val overlay = main.supportFragmentManager.findFragmentByTag("Overlay") ?: return false
        val title = overlay.requireView().findViewById<TextView>(R.id.tvHeaderTitle).text.toString()
        return title == main.getString(R.string.overlay_rate_us_title)
    }

    @Test
    fun whatTheUserSetSurvivesRestartsAndEveryFifthStartAsksForARating() {
        main = AppHost.launchAccepted()
        AppHost.tap(R.id.btnFavorite)
        // The cast fails unless the current station is a directory Station, which the first launch
        // starts on.
        val favourite = (Data.currentStation as Station).id
        AppHost.tap(R.id.tabSettings)
        AppHost.tap(R.id.btnKeepScreenOn)
        AppHost.tap(R.id.btnStopRadioOnOutputChange)

        // launchAccepted counted start 1, so these restarts are starts 2 to 4 and none asks for a
        // rating. The fifth start, below, does.
        for (appStart in 2..4) {
            restart()
            assertEquals(appStart, Data.user.appStart)
            // `?.isShown == true` treats a missing consent button as not shown.
            assertFalse(main.findViewById<View>(R.id.btnAccept)?.isShown == true)
            assertTrue(main.findViewById<View>(R.id.mainContainer).keepScreenOn)
            // Expected false because the settings tap above toggled it.
            assertFalse(Data.user.stopRadioOnOutputChange)
            assertEquals(listOf(favourite), Data.user.favoriteShoutcastStation.map { it.id })
            assertFalse(rateOverlayShown())
        }
        restart()
        assertTrue(rateOverlayShown())
        Thread.sleep(1050) // the app drops overlay calls within 1 s (wall clock) of the last one
        AppHost.tap(R.id.btnRateNow)
        assertNull(main.supportFragmentManager.findFragmentByTag("Overlay"))
        assertEquals("market://details?id=de.allpress.android",
                shadowOf(main.application).nextStartedActivity.dataString)
        restart()
        // Read after a further restart, so the recorded version was saved and not only set in
        // memory.
        assertEquals(43, Data.user.lastRateDialogShownForVersion)
    }

    @Test
    fun ratedUsersAreNotAskedAgainAndDontShowAgainMarksTheVersionRated() {
        val app = RuntimeEnvironment.getApplication()
        // appStart 9 with the dialog already recorded for 43. Start 10 is a fifth start, yet no
        // overlay may appear.
        SharedPrefs.saveUser(app, User(acceptedDsvgoVersion = 1, appStart = 9, lastRateDialogShownForVersion = 43))
        start()
        assertEquals(10, Data.user.appStart)
        assertFalse(rateOverlayShown())

        AppHost.stop()
        // The same user with appStart 14 and the record reset to 0, so start 15 must show the
        // overlay.
        SharedPrefs.saveUser(app, Data.user.copy(appStart = 14, lastRateDialogShownForVersion = 0))
        start()
        assertTrue(rateOverlayShown())
        Thread.sleep(1050)
        AppHost.tap(R.id.btnDontShowAgain)
        assertNull(main.supportFragmentManager.findFragmentByTag("Overlay"))
        // Don't-show-again starts no activity, but still stores 43, the same value the rate-now
        // path leaves.
        assertNull(shadowOf(main.application).nextStartedActivity)
        assertEquals(43, Data.user.lastRateDialogShownForVersion)
    }
}
