package de.miremex.android

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Would show an interstitial ad before a reward. Ads are a stand-in that shows none, so it reports
 * the ad as watched (RESULT_OK) at once and closes.
 */
class InterstitialActivity : AppCompatActivity() {

    /**
     * Passed to this activity as its ordinal in the "reward" extra, so the order must not change.
     */
    enum class Reward { AddNewStation, AddNewSound }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(Activity.RESULT_OK)
        finish()
    }
}
