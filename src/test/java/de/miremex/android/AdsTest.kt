package de.miremex.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.miremex.android.service.Data
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @After
    fun tearDown() = AppHost.stop()

    private lateinit var main: MainActivity

    /** Opens the Top 500 list and returns the positions of its ad rows. */
    private fun adRowsOfTop500(): List<Int> {
        AppHost.tap(R.id.tabStations)
        val list = main.findViewById<RecyclerView>(R.id.rvStations)
        val menuSize = list.adapter!!.itemCount
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick() // "Top 500 stations"
        for (i in 0 until 100) if (list.adapter!!.itemCount <= menuSize) AppHost.idle(100)
        val rows = list.adapter!!
        // Rows of view type 1 are counted as ad rows.
        val ads = (0 until rows.itemCount).filter { rows.getItemViewType(it) == 1 }
        main.onBackPressed()
        AppHost.idle(300)
        return ads
    }

    @Test
    fun unpaidUsersSeeTheBannerAndAnAdRowEvery14ItemsProUsersNone() {
        main = AppHost.launchAccepted()
        assertTrue(main.findViewById<View>(R.id.adViewMapper).isShown)
        // Back, section, 15 stations, load more: one ad row, before the 15th item.
        assertEquals(listOf(14), adRowsOfTop500())

        Data.user.isBro = true // test only: the pro branches
        AppHost.tap(R.id.tabSettings)
        AppHost.tap(R.id.btnReloadGooglePlay)
        assertFalse(main.findViewById<View>(R.id.adViewMapper).isShown)
        assertFalse(main.findViewById<View>(R.id.getProVersionView).isShown)
        assertEquals(emptyList<Int>(), adRowsOfTop500())
    }
}
