/*
 * Covers the pro-version purchase path in settings, both when billing is unavailable and when
 * purchase results are handed in directly. The first test relies on the billing connection
 * failing. The price falls back to a string resource, the failure shows as snackbar text read by
 * hint, and the reload button stays. The second calls main.onPurchasesUpdated with a purchase
 * built by hand. It checks how each response code moves Data.playStoreConnectionSuccessful and the
 * reload button, while isBro stays false.
 */
package de.miremex.android

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import de.miremex.android.service.Data
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    @After
    fun tearDown() = AppHost.stop()

    private lateinit var main: MainActivity

    private fun openSettings() {
        main = AppHost.launchAccepted()
        AppHost.tap(R.id.tabSettings)
    }

    private fun shown(id: Int) = main.findViewById<View>(id).isShown

    /**
     * snackbar_text is the text view of the material Snackbar; the result is null while no
     * snackbar is showing.
     */
    private fun hint() = main.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    @Test
    fun withoutPlayStoreTheUserStaysUnpaidWithFallbackPriceErrorHintAndReload() {
        openSettings()
        assertEquals(main.getString(R.string.get_pro_version_button_text,
                main.getString(R.string.in_app_product_fallback_price)),
                main.findViewById<TextView>(R.id.tvPrice).text.toString())

        main.findViewById<View>(R.id.tvPrice).performClick()
        AppHost.idle(500)
        assertEquals(main.getString(R.string.hint_google_play_billing_service_error), hint())

        assertTrue(shown(R.id.btnReloadGooglePlay))
        main.findViewById<View>(R.id.btnReloadGooglePlay).performClick()
        AppHost.idle(500)
        // After a reload the hint carries the billing result behind a fixed first line.
        assertTrue(hint()!!.startsWith("Play Store reports:\n"))
        assertTrue(shown(R.id.btnReloadGooglePlay))
        assertFalse(Data.user.isBro)
        assertTrue(shown(R.id.getProVersionView))
        assertTrue(shown(R.id.adViewMapper))
    }

    @Test
    fun purchaseUpdatesReachInAppManagerExceptCancelAndMakeNoOneProByThemselves() {
        openSettings()
        // As after an earlier connection to Play: the reload button shows again only on an error.
        Data.playStoreConnectionSuccessful = true
        val purchase = listOf(Purchase(
                """{"productId":"pro_version","purchaseToken":"token","purchaseState":0}""", "signature"))
        fun update(code: Int) {
            // toMutableList gives each call its own list.
            main.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), purchase.toMutableList())
            AppHost.idle(300)
        }

        update(BillingResponseCode.OK)
        assertFalse(shown(R.id.btnReloadGooglePlay))
        // An OK update alone leaves the user unpaid and the pro offer visible.
        assertFalse(Data.user.isBro)
        assertTrue(shown(R.id.getProVersionView))

        update(BillingResponseCode.USER_CANCELED)
        // USER_CANCELED leaves the connection flag set, so the reload button stays hidden.
        assertFalse(shown(R.id.btnReloadGooglePlay))

        update(BillingResponseCode.ERROR)
        // ERROR clears the connection flag and brings the reload button back.
        assertFalse(Data.playStoreConnectionSuccessful)
        assertTrue(shown(R.id.btnReloadGooglePlay))
        assertFalse(Data.user.isBro)
    }
}
