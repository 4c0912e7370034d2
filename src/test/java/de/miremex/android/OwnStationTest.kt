/*
 * Tests adding, tuning, persisting and deleting user stations through the overlay form. The
 * helpers follow one pattern: act on a view, then idle the app so the main looper and the local
 * test server can answer. launchWith seeds SharedPrefs with a consented user before launch. open
 * waits out the overlay throttle and returns the overlay's content view, and check fills the form
 * and submits it. Assertions read both the in-memory Data.user and what SharedPrefs holds, so
 * saving and restarts are covered, not only what the screen shows.
 */
package de.miremex.android

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.events.ShowInterstitial
import de.miremex.android.main.User
import de.miremex.android.main.overlay.AddStationOverlayContent
import de.miremex.android.main.overlay.DeleteStationOverlayContent
import de.miremex.android.service.Data
import de.miremex.android.service.radio.RadioPlayerManager
import de.miremex.android.service.radio.model.UserStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnStationTest {
    @After
    fun tearDown() = AppHost.stop()

    /**
     * A getter, so each access asks Robolectric for the Application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Recomputed on each access, so the stream URL always uses the local server's current base
     * URL.
     */
    private val echoDub get() = UserStation("7", "Echo Dub", AppHost.server.baseUrl() + "stream/1003")

    /** A user who accepted the consent earlier and saved [stations]; the app starts to its pages. */
    private fun launchWith(vararg stations: UserStation): MainActivity {
        SharedPrefs.saveUser(app, User(acceptedDsvgoVersion = 1, userStations = stations.toMutableList()))
        // The same 2100 ms wait follows a plain launch elsewhere in these tests, so the pages are
        // up before the first tap.
        return AppHost.launch().also { AppHost.idle(2100) }
    }

    private fun overlay(main: MainActivity): View? =
        main.supportFragmentManager.findFragmentByTag("Overlay")?.view?.findViewById<ScrollView>(R.id.svOverlay)?.getChildAt(0)

    /** Taps [button], then waits over a second as a user would: the app drops overlay events closer than 1 s. */
    private fun open(main: MainActivity, button: View): View {
        button.performClick()
        AppHost.idle(500)
        // Thread.sleep, not idle: the throttle counts wall-clock time, which idling the app does
        // not advance.
        Thread.sleep(1000)
        // The `!!` fails the test here if the tap opened no overlay.
        return overlay(main)!!
    }

    /** The row of the station list that shows [text]. */
    private fun row(main: MainActivity, text: String): View {
        val list = main.findViewById<RecyclerView>(R.id.rvStations)
        // Only rows that are laid out are children of the RecyclerView, so the text must be on
        // screen. first throws when no row matches.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in AppHost.visibleTexts(it) }
    }

    private fun waitFor(ms: Long, done: () -> Boolean) {
        var left = ms
        // Polls in 200 ms idle steps, so 30_000 allows at most 150 rounds. It returns quietly on
        // timeout, so callers assert the condition again afterwards.
        while (!done() && left > 0) { AppHost.idle(200); left -= 200 }
    }

    private fun hint(form: View) = form.findViewById<TextView>(R.id.tvErrorHint)

    private fun check(form: View, name: String, url: String) {
        form.findViewById<EditText>(R.id.etRadioStationName).setText(name)
        form.findViewById<EditText>(R.id.etRadioStreamUrl).setText(url)
        form.findViewById<View>(R.id.btnCheckAndSaveStation).performClick()
        // Invalid-URL and duplicate hints are asserted straight after this call; the check of a
        // reachable stream is awaited with waitFor.
        AppHost.idle(200)
    }

    @Test
    fun stationAddedFromStreamUrlPlaysIsListedAndKeptAfterRestart() {
        val main = AppHost.launchAccepted()
        AppHost.tap(R.id.tabSettings, 200)
        val form = open(main, main.findViewById(R.id.btnAddNewStation))
        assertTrue(form is AddStationOverlayContent)
        val url = AppHost.server.baseUrl() + "stream/1003"
        check(form, " My Dub ", " $url ")  // pasted with spaces around
        // Edited while the stream is checked: the tested name and URL are saved.
        form.findViewById<EditText>(R.id.etRadioStationName).setText("My Dub 2")
        waitFor(30_000) { overlay(main) == null }

        assertNull(overlay(main))
        val saved = Data.user.userStations.single()
        // Both values are stored trimmed: " My Dub " is saved as "My Dub", and the URL loses its
        // padding.
        assertEquals("My Dub" to url, saved.name to saved.streamUrlString)
        // Saving also makes the new station current, and playback then starts on it.
        assertEquals(saved, Data.currentStation)
        waitFor(30_000) { AppHost.service.get().radioPlayerManager.state is RadioPlayerManager.RadioState.Playing }
        assertTrue(AppHost.service.get().radioPlayerManager.state is RadioPlayerManager.RadioState.Playing)
        AppHost.tap(R.id.tabStations, 200)
        assertTrue("My Dub" in AppHost.visibleTexts(main.findViewById(R.id.rvStations)))

        // Stops and relaunches without seeding prefs, so the station list must come from what the
        // add flow wrote.
        AppHost.stop()
        val again = AppHost.launch().also { AppHost.idle(2100) }
        assertEquals(listOf(saved), Data.user.userStations)
        AppHost.tap(R.id.tabStations, 200)
        // Own stations show in the list only after the my-stations filter row is tapped.
        row(again, app.getString(R.string.search_filter_my_stations)).performClick()
        AppHost.idle(200)
        assertTrue("My Dub" in AppHost.visibleTexts(again.findViewById(R.id.rvStations)))
    }

    @Test
    fun theInterstitialsRewardTunesInTheNewStationWhenTheAppResumes() {
        val main = launchWith(echoDub)
        EventBus.getDefault().post(ShowInterstitial(InterstitialActivity.Reward.AddNewStation))
        // The host runs the interstitial and hands its result back, as Android does.
        val started = shadowOf(main).nextStartedActivityForResult
        // The pause comes before the result is delivered and the resume after it. The new station
        // is expected to be tuned only once the app resumes.
        AppHost.activity.pause()
        val ad = Robolectric.buildActivity(InterstitialActivity::class.java, started.intent).create().get()
        shadowOf(main).receiveResult(started.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        AppHost.activity.resume()
        AppHost.idle(1200)
        assertEquals(echoDub, Data.currentStation)
    }

    @Test
    fun deleteOverlayRemovesTheStationSavesClosesAndUpdatesTheList() {
        val main = launchWith(echoDub)
        AppHost.tap(R.id.tabStations, 200)
        row(main, app.getString(R.string.search_filter_my_stations)).performClick()
        AppHost.idle(200)
        // The delete button sits inside the station's own row; open returns the confirmation
        // overlay it brings up.
        val confirm = open(main, row(main, "Echo Dub").findViewById(R.id.btnDelete))
        assertTrue(confirm is DeleteStationOverlayContent)
        assertTrue("Echo Dub" in AppHost.visibleTexts(confirm))

        confirm.findViewById<View>(R.id.btnDeleteStation).performClick()
        AppHost.idle(600)
        assertNull(overlay(main))
        assertTrue(Data.user.userStations.isEmpty())
        // Read from SharedPrefs as well, so the deletion is saved and not only held in memory.
        assertTrue(SharedPrefs.getUser(app).userStations.isEmpty())
        val texts = AppHost.visibleTexts(main.findViewById(R.id.rvStations))
        assertFalse("Echo Dub" in texts)
        // With no own stations left, the list shows its empty headline instead of rows.
        assertTrue(app.getString(R.string.search_empty_own_stations_headline) in texts)
    }

    @Test
    fun invalidUrlKnownUrlAndNoNetworkAreRefusedWithTheHint() {
        val main = launchWith(echoDub)
        AppHost.tap(R.id.tabStations, 200)
        val form = open(main, main.findViewById(R.id.btnAddNewStationSquare))

        check(form, "Echo", "no stream here")
        assertEquals(app.getString(R.string.overlay_add_station_invalid_stream), hint(form).text.toString())
        assertTrue(hint(form).isShown)
        // The known URL is padded with spaces, so the duplicate check must compare trimmed URLs.
        // The hint names the saved station, not the name typed here.
        check(form, "Echo again", " " + echoDub.streamUrlString + " ")
        assertEquals(app.getString(R.string.overlay_add_station_already_exist, "Echo Dub"), hint(form).text.toString())

        form.findViewById<View>(R.id.linkWeFunk).performClick()
        assertEquals("WeFunk Radio", form.findViewById<EditText>(R.id.etRadioStationName).text.toString())
        // The suggested-station link fills the form and hides the previous hint.
        assertFalse(hint(form).isShown)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        form.findViewById<View>(R.id.btnCheckAndSaveStation).performClick()
        AppHost.idle(200)
        assertEquals(app.getString(R.string.error_no_network), hint(form).text.toString())

        // After all three refusals the form is still open and the saved list is unchanged.
        assertTrue(form.findViewById<View>(R.id.etRadioStreamUrl).isShown)
        assertEquals(listOf(echoDub), Data.user.userStations)
    }

    @Test
    fun streamThatFailsShowsItsErrorAndTheFormAgain() {
        val main = launchWith()
        AppHost.tap(R.id.tabStations, 200)
        val form = open(main, main.findViewById(R.id.btnAddNewStationSquare))
        // The player fails on this path of the local server; the test asserts only that some
        // non-blank error text appears.
        check(form, "Offline", AppHost.server.baseUrl() + "stream/1029")
        waitFor(30_000) { hint(form).isShown }

        assertTrue(hint(form).isShown && hint(form).text.isNotBlank())
        assertTrue(form.findViewById<View>(R.id.etRadioStreamUrl).isShown)
        assertTrue(form.findViewById<View>(R.id.btnCheckAndSaveStation).isEnabled)
        assertTrue(Data.user.userStations.isEmpty())
        // Identity check: the same form instance is still shown, not a reopened one.
        assertTrue(overlay(main) === form)
    }
}
