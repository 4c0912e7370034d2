/*
 * Checks the order that the back button follows under Robolectric: an open overlay closes first,
 * then edit mode ends, then a first press at the top shows a press-again hint and only a second
 * press finishes the activity. It also checks that an overlay saved in instance state is gone
 * after a relaunch from that state. A third check has the Top 500 list step back to its menu
 * before the exit hint, and lets the hint's window lapse after a wait.
 */
package de.miremex.android

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.miremex.android.main.sounds.grid.SoundPagerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackTest {
    @After
    fun tearDown() = AppHost.stop()

    private lateinit var main: MainActivity

    private fun back() {
        main.onBackPressed()
        AppHost.idle(300)
    }

    /**
     * Gives the snackbar's text, or null while no snackbar is shown.
     */
    private fun hint() = main.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    private fun pressAgain() = main.getString(R.string.general_press_again_to_close, main.getString(R.string.app_name))

    @Test
    fun backClosesTheOverlayThenEditModeThenExitsOnASecondPress() {
        main = AppHost.launchAccepted()
        // The right settings icon turns on the grid's edit mode, as the assertion below checks.
        AppHost.tap(R.id.ivSettingsRight, 500)
        val grid = main.findViewById<RecyclerView>(R.id.rvSounds).adapter as SoundPagerAdapter
        assertTrue(grid.isEditMode)
        AppHost.tap(R.id.btnEditHelp, 500)
        assertNotNull(main.supportFragmentManager.findFragmentByTag("Overlay"))

        back()
        assertNull(main.supportFragmentManager.findFragmentByTag("Overlay"))
        assertTrue(grid.isEditMode)
        back()
        assertFalse(grid.isEditMode)
        assertNull(hint())
        back()
        assertEquals(pressAgain(), hint())
        assertFalse(main.isFinishing)
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun anOverlayRestoredInANewProcessClosesInsteadOfCrashing() {
        main = AppHost.launchAccepted()
        AppHost.tap(R.id.ivSettingsRight, 500)
        AppHost.tap(R.id.btnEditHelp, 500)
        // The state is saved before the stop, and the relaunch is given that bundle, as a new
        // process restores the activity.
        val saved = Bundle().also { AppHost.activity.saveInstanceState(it) }
        AppHost.stop()
        main = AppHost.launch(saved)
        AppHost.idle(500)
        assertNull(main.supportFragmentManager.findFragmentByTag("Overlay"))
    }

    @Test
    fun stationListStepsBackAndTheExitWindowClosesAfterOneAndAHalfSeconds() {
        main = AppHost.launchAccepted()
        AppHost.tap(R.id.tabStations, 500)
        val list = main.findViewById<RecyclerView>(R.id.rvStations)
        val menuSize = list.adapter!!.itemCount
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick() // "Top 500 stations"
        // The same wait as in the ads test: the list must grow past its menu before back is
        // tested.
        for (i in 0 until 100) if (list.adapter!!.itemCount <= menuSize) AppHost.idle(100)
        assertTrue(list.adapter!!.itemCount > menuSize)

        back()
        assertEquals(menuSize, list.adapter!!.itemCount)
        assertNull(hint())
        back()
        assertEquals(pressAgain(), hint())
        AppHost.idle(4000) // past the 1.5 s window and the hint's display time
        back()
        // Once the window has lapsed, this press counts as a first press again, so the activity
        // stays open.
        assertFalse(main.isFinishing)
        assertNull(hint()) // the hint shows once
        back()
        assertTrue(main.isFinishing)
    }
}
