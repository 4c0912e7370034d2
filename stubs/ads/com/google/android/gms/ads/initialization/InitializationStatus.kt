// Stand-in for the Google Mobile Ads SDK (not available here): it shows no ads.
package com.google.android.gms.ads.initialization

interface InitializationStatus
