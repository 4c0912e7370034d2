package de.miremex.android.main.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import de.miremex.android.R
import de.miremex.android.main.L

/**
 * Google AdMob Banner View
 */
class AdViewMapper @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * true when the last ad request was loaded successfully
     */
    var isLoadedSuccessfully = false

    /**
     * View get's inflated inside of constructor
     */
    init {
        // Attached to this view so that findViewById below can reach R.id.adView.
        LayoutInflater.from(context).inflate(R.layout.ad_view_mapper, this, true)
    }

    /**
     * Load ads from AdMob and set Listener for events
     */
    fun loadAd() {
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(context) { status ->
            // show status
            L.d("Mobile Ads status $status")
            // An empty list registers no test devices, so every request is a normal request.
            val testDeviceIds: MutableList<String> = mutableListOf()
            val configuration =
                RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
            val adRequest = AdRequest.Builder().build()
            // Each call sends a new request, so the flag below reflects only the latest result.
            findViewById<AdView>(R.id.adView).loadAd(adRequest)
            findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

                override fun onAdFailedToLoad(adError: Int) {
                    // Code to be executed when an ad request fails.
                    L.e("AdView could not be loaded: $adError")
                    // Reset on failure so that an earlier success no longer counts.
                    isLoadedSuccessfully = false
                }

                override fun onAdLeftApplication() {
                    // Nothing to do when the user leaves the app through an ad.
                }

                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    L.d("AdView successfully loaded")
                    // Set only from this callback; it stays false until a load succeeds.
                    isLoadedSuccessfully = true
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

            }
        }
    }
}
