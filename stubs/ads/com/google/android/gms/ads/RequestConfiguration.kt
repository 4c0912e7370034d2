// Stand-in for the Google Mobile Ads SDK (not available here): it shows no ads.
package com.google.android.gms.ads

class RequestConfiguration {

    class Builder {
        fun setTestDeviceIds(testDeviceIds: List<String>?): Builder = this

        fun build(): RequestConfiguration = RequestConfiguration()
    }
}
