/*
 * Stateless singleton click handler that posts a new ShowRateDialog event on the default EventBus
 * for every click.
 */
package de.miremex.android.main.settings

import android.view.View

import de.miremex.android.main.events.ShowRateDialog

import org.greenrobot.eventbus.EventBus

internal object ShowRateDialogClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        EventBus.getDefault().post(ShowRateDialog())
    }
}
