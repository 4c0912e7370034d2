/*
 * Debug click handler that flips the in-memory isBro flag on the shared user and relabels its own
 * button.
 */
package de.miremex.android.main.settings

import android.view.View

import androidx.appcompat.widget.AppCompatButton

import de.miremex.android.R
import de.miremex.android.service.Data

internal class BroToggleClickListener(val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        Data.user.isBro = !Data.user.isBro
        // The label shows the new value as "true" or "false"; nothing is saved to preferences
        // here.
        fragment.requireView().findViewById<AppCompatButton>(R.id.btnMakeBro).text =
            fragment.requireContext().getString(R.string.settings_debug_make_bro, Data.user.isBro.toString())
    }
}
