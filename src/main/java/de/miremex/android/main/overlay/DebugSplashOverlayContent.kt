/*
 * A debug panel whose buttons put the splash view splashDebug into its separate states: initial,
 * the DSVGO step, loading, and hidden. Each button calls splashDebug directly, and no state is
 * kept between clicks.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import de.miremex.android.R

import kotlinx.android.synthetic.main.overlay_content_debug_splash.view.*

class DebugSplashOverlayContent  @JvmOverloads constructor(context: Context,
                                                           attrs: AttributeSet? = null,
                                                           defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr)
{

    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_content_debug_splash, this, true)

        btnDebugSplashInitial.setOnClickListener {
            splashDebug.showInitial()
        }

        btnDebugSplashDsvgo.setOnClickListener {
            // The trailing lambda handed to showDSVGO calls showLoading.
            splashDebug.showDSVGO() {
                splashDebug.showLoading()
            }
        }

        btnDebugSplashLoading.setOnClickListener {

            // Switches to loading through the layout resource rather than showLoading.
            splashDebug.showLayout(R.layout.view_splash_loading)
        }

        btnDebugSplashEnd.setOnClickListener {

            splashDebug.hideSplash()
        }

    }
}
