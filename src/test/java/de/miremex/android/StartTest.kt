/*
 * Launches the app without stored consent and checks that the accept button is shown. After
 * accepting, it expects a view pager with three pages and a bottom navigation with three entries.
 * It idles 1.2 s before accepting and 3.3 s after; the printed visible texts are output only and
 * are not checked.
 */
package de.miremex.android

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.miremex.android.main.ui.CustomViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() = AppHost.stop()

    @Test
    fun firstStartShowsConsentThenAcceptLeadsToThePages() {
        val main = AppHost.launch()
        AppHost.idle(1200)
        val accept = main.findViewById<View>(R.id.btnAccept)
        assertTrue(accept.isShown)
        accept.performClick()
        AppHost.idle(3300)
        assertEquals(3, main.findViewById<CustomViewPager>(R.id.viewPager).adapter!!.count)
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        assertTrue(navigation.isShown)
        assertEquals(3, navigation.menu.size())
        println(AppHost.visibleTexts(main.window.decorView))
    }
}
