// Stand-in for the Google Mobile Ads SDK (not available here): it shows no ads.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}

    open fun onAdFailedToLoad(adError: Int) {}

    open fun onAdLeftApplication() {}

    open fun onAdLoaded() {}

    open fun onAdOpened() {}
}
