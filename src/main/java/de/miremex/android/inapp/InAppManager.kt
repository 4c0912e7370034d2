/*
 * Connects to Google Play Billing as soon as it is built, then loads the details of one in-app
 * product, then the user's in-app purchases, acknowledging each one. The steps run in a fixed
 * chain: connection setup, then loadPurchasedItems, then loadInAppProducts. The product price, pro
 * status and connection success are stored in Data. Progress goes out over EventBus:
 * InAppInfoLoaded on success, and a sticky InAppLoadingFailed through onInAppError when any step
 * fails. startPurchaseProVersion depends on that chain having filled inAppSkuList.
 */
package de.miremex.android.inapp

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import de.miremex.android.R
import de.miremex.android.inapp.events.InAppInfoLoaded
import de.miremex.android.inapp.events.InAppLoadingFailed
import de.miremex.android.inapp.events.SuccessfulProUserNowEvent
import de.miremex.android.main.L
import de.miremex.android.main.events.ShowTextHintEvent
import de.miremex.android.main.getOffsetMsString
import de.miremex.android.service.Data

import kotlin.concurrent.thread

import org.greenrobot.eventbus.EventBus

/**
 * showHints decides whether ShowTextHintEvents are posted after loading or errors; showSuccessHint
 * is shown only when showHints is true and the text is non-null.
 */
class InAppManager(private val context: Context, private val callback: PurchasesUpdatedListener, private var showHints: Boolean = false, private var showSuccessHint: String? = null) {

    /**
     * Replaced as a whole by each successful details query; index 0 supplies both the price and
     * the item passed to the billing flow.
     */
    private var inAppSkuList = mutableListOf<SkuDetails>()//if only one product there is idx 0
    /**
     * The single product id read from resources; it is the only SKU queried and the one isProUser
     * looks for.
     */
    private var inAppProductId: String = context.getString(R.string.in_app_product_identifier)
    /**
     * Purchases are only ever added to this set, so entries from earlier loads stay in it and
     * still count in isProUser.
     */
    private var purchasesResult = HashSet<Purchase>()

    /**
     * Taken at construction and used as the reference time in the billing log messages.
     */
    internal var serviceStartedTime = System.currentTimeMillis()

    /**
     * Purchase updates from the library go to the caller's callback rather than to this class.
     */
    internal var billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(callback)
        .enablePendingPurchases()
        .build()

    init {
        // Runs during construction, so creating an instance starts the whole loading chain.
        connectToPlayBillingService()
    }

    /**
     * A purchase counts only if it contains inAppProductId and is PURCHASED; for example, a
     * PENDING purchase of that product yields false.
     */
    private fun isProUser(): Boolean {
        for (product in purchasesResult) {
            if (product.skus.contains(inAppProductId) && product.purchaseState == Purchase.PurchaseState.PURCHASED) {
                return true
            }
        }
        return false
    }

    private fun connectToPlayBillingService() {
        // The connection is started from a worker thread, and its outcome arrives in the listener
        // below.
        thread {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        L.d("BILLING -> Billing service started successfully: ${getOffsetMsString(serviceStartedTime)}")
                        // The BillingClient is ready. You can query purchases here.
                        loadPurchasedItems()
                    } else {
                        onInAppError(billingResult.debugMessage)
                    }
                }
                override fun onBillingServiceDisconnected() {
                    L.e("Billing service couldn't be started")
                    // A dropped connection is reported like a setup failure, which sets
                    // playStoreConnectionSuccessful to false.
                    onInAppError("Google Billing Service disconnected.")
                }
            })
        }
    }

    internal fun loadPurchasedItems() {
        L.d("BILLING -> loadPurchasedItems called")

        val skuList = ArrayList<String>()
        skuList.add(inAppProductId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        // A successful response moves on to loadInAppProducts even when the list is null or empty,
        // so purchase status is loaded either way.
        billingClient.querySkuDetailsAsync(
            params.build()
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                L.d("BILLING -> Successful loaded in app purchases: ${getOffsetMsString(serviceStartedTime)}")
                if (list != null) {
                    // If this list is empty, startPurchaseProVersion will refuse to start.
                    inAppSkuList = list
                    // inAppSkuList -> should be one product
                    if (!inAppSkuList.isEmpty()) {
                        // first item in the list
                        val item = inAppSkuList[0]
                        Data.proVersionPrice = item.price
                    }
                }
                loadInAppProducts()
            } else {
                onInAppError(billingResult.debugMessage)
            }

        }
    }

    private fun loadInAppProducts() {
        L.d("BILLING -> loadInAppProducts called")
        // This local variable shadows the field, so the field is reached through
        // this.purchasesResult.
        val purchasesResult: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)

        purchasesResult.purchasesList?.let {

            for (purchase in it) {
                this.purchasesResult.add(purchase)
                acknowledgePurchase(purchase) // making sure all purchases are acknowledged
            }
        }

        // check if user is pro user
        Data.user.isBro = isProUser()
        Data.playStoreConnectionSuccessful = true

        L.d("BILLING -> Ready isProUser -> ${isProUser()}")

        // inform main app that in app info is successful loaded
        EventBus.getDefault().post(InAppInfoLoaded())

        if(showHints) {
            if(showSuccessHint != null) {
                EventBus.getDefault().post(ShowTextHintEvent(showSuccessHint!!))
            }
        }

    }

    internal fun onInAppError(message: String) {
        Data.playStoreConnectionSuccessful = false//on error -> reset the boolean
        if(showHints) EventBus.getDefault().post(ShowTextHintEvent("Play Store reports:\n$message"))
        // Sticky posting lets subscribers that register later still receive the failure.
        EventBus.getDefault().postSticky(InAppLoadingFailed(message))
    }

    // lets user upgrade from free version to pro version
    fun startPurchaseProVersion( activity: AppCompatActivity , successfulHint: String ) {

        // generic error if inAppSkuList is still empty
        if(inAppSkuList.isEmpty()) {
            // The list is empty when the loading chain has not finished or has failed.
            L.e("BILLING -> Cannot start, no products loaded")
            EventBus.getDefault().postSticky(ShowTextHintEvent(activity.getString(R.string.hint_google_play_billing_service_error)))
            return
        }

        L.d("BILLING -> start get pro version")

            // The billing flow is launched on a new thread; a non-OK result goes through
            // onInAppError.
            thread {
                val item = inAppSkuList[0]
                val billingFlowParams =
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(item)
                        .build()

                val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams)

                if (responseCode.responseCode != BillingClient.BillingResponseCode.OK) {
                    onInAppError(responseCode.debugMessage)
                } else {
                    // On OK, the product and purchase data are reloaded, and sticky success and
                    // hint events are posted.
                    loadPurchasedItems()
                    EventBus.getDefault().postSticky(SuccessfulProUserNowEvent())
                    EventBus.getDefault().postSticky(ShowTextHintEvent(successfulHint))
                }
            }


    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // Purchases that are already acknowledged or not yet PURCHASED (such as pending ones) are
        // skipped.
        if (purchase.isAcknowledged || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }

        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // The result of the acknowledgement is only logged.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams
        ) { billingResult ->
            L.d( "acknowledge purchase -> $billingResult")
        }

    }

    /**
     * When the result is OK, each purchase is acknowledged. Otherwise onInAppError runs once per
     * purchase, so three purchases give three failure events. A null list posts nothing.
     */
    fun onPurchasesUpdated(billingResult: BillingResult?, purchases: List<Purchase>?) {

        L.d( "onPurchasesUpdated")

        if (purchases != null) {
            purchases.forEach { purchase ->
                if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    L.d( "onPurchasesUpdated ADDED ITEM ")

                    acknowledgePurchase(purchase) // we need to acknowledge purchase
                } else {

                    // Handle any other error codes
                    onInAppError(billingResult?.debugMessage ?: "Google Error during In-App purchase")
                }
            }

            // Posted whenever the list is non-null, including after errors.
            EventBus.getDefault().postSticky(InAppInfoLoaded())
        }
    }

}
