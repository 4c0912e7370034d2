/*
 * Holds an interstitial reward plus an optional sound Uri and name, both null by default.
 */
package de.miremex.android.main.events

import android.net.Uri
import de.miremex.android.InterstitialActivity

class ShowInterstitial(val reward: InterstitialActivity.Reward, val soundUri: Uri? = null, val soundName: String? = null) : MainEvent()
