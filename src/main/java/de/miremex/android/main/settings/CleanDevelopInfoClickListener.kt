/*
 * Click handler that hands each click to the fragment's cleanDevelopInfo, which resets the user.
 */
package de.miremex.android.main.settings

import android.view.View

internal class CleanDevelopInfoClickListener(val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.cleanDevelopInfo()
    }
}
