/*
 * Stateless singleton click handler; each click posts a new ShowDebugSplashScreen event on the
 * default EventBus, so one instance can serve any view.
 */
package de.miremex.android.main.settings

import android.view.View

import de.miremex.android.main.overlay.events.ShowDebugSplashScreen

import org.greenrobot.eventbus.EventBus

internal object ShowDebugSplashScreenClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        EventBus.getDefault().post(ShowDebugSplashScreen())
    }
}
