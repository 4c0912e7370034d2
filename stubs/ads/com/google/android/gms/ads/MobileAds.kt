// Stand-in for the Google Mobile Ads SDK (not available here): it shows no ads.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {

    /**
     * Reports the initialization as complete, later on the main thread, as the SDK does.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(object : InitializationStatus {}) }
    }

    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        // nothing to configure without an ad network
    }
}
