// Stand-in for the Google Mobile Ads SDK (not available here): it shows no ads.
package com.google.android.gms.ads

class AdRequest {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
