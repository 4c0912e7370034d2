/*
 * A splash overlay that moves between phases by morphing one ConstraintLayout, clSplash, into the
 * constraints of other layout files rather than inflating them. It is inflated once with the
 * initial layout, whose terms and privacy buttons post ShowLegal events on the default EventBus.
 * Callers step through showInitial, showDSVGO (consent, with an accept callback), showLoading and
 * finally hideSplash, and each of these passes a layout to showLayout. hideSplash stops the
 * loading indicator, fades the view out and hides it once the fade ends.
 */
package de.miremex.android.main.ui

import android.content.Context
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import de.miremex.android.R
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.overlay.LegalInfoOverlayContent
import de.miremex.android.main.overlay.events.ShowLegal
import de.miremex.android.main.theme.isMireMex
import org.greenrobot.eventbus.EventBus

class SplashScreen @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_splash_initial, this, true)
        findViewById<Button>(R.id.btnLoadTos).setOnClickListener {
            EventBus.getDefault().post(
                ShowLegal(
                    LegalInfoOverlayContent.Legal.Terms
                )
            )
        }
        findViewById<Button>(R.id.btnLoadPrivacy).setOnClickListener {
            EventBus.getDefault().post(
                ShowLegal(
                    LegalInfoOverlayContent.Legal.Privacy
                )
            )
        }
    }

    fun showInitial() {
        show()
        showLayout(R.layout.view_splash_initial)
    }

    fun showDSVGO(onAccept: () -> Unit) {
        findViewById<TextView>(R.id.textView6).text = context.getString(
            R.string.dsvgo_message, context.getString(
                R.string.app_name
            )
        )
        show()
        // Each call replaces the listener, so only the latest onAccept runs when Accept is tapped.
        findViewById<Button>(R.id.btnAccept).setOnClickListener {
            onAccept()
        }
        showLayout(R.layout.view_splash_dsvgo)
    }

    fun showLoading() {
        show()
        showLayout(R.layout.view_splash_loading)
        findViewById<ProgressBar>(R.id.progressBar).show()
        findViewById<TextView>(R.id.tvLoadingLabel).startAnimation(
            AnimationUtils.loadAnimation(
                context, R.anim.syncing_stations_animation
            )
        )
    }

    fun hideSplash() {

        findViewById<ProgressBar>(R.id.progressBar).hide()
        // Drops the label animation that showLoading attached.
        findViewById<TextView>(R.id.tvLoadingLabel).animation = null

        showLayout(R.layout.view_splash_on_end)

        if (isMireMex()) {
            findViewById<ImageView>(R.id.ivSplashScreen).animate().alpha(0f).setDuration(500)
                .start()
        }

        // The fade starts after 800 ms and lasts 200 ms. Only then is the view hidden, so it stays
        // visible while it fades.
        this.animate().alpha(0.0f).setStartDelay(800).setDuration(200).withEndAction {
            hide()
        }.start()
    }


    /**
     * Clones the constraints of the given layout file and applies them to clSplash's existing
     * children, matched by id. The move is animated with a one-second AnticipateOvershoot
     * ChangeBounds transition, which must begin before applyTo.
     */
    fun showLayout(@LayoutRes layoutResourceId: Int) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(context, layoutResourceId)

        val defaultInterpolator = AnticipateOvershootInterpolator(1f)

        val changeBoundsTransition = ChangeBounds().apply {
            interpolator = defaultInterpolator
            duration = 1000
        }

        TransitionManager.beginDelayedTransition(
            findViewById(R.id.clSplash), changeBoundsTransition
        )

        constraintSet.applyTo(findViewById(R.id.clSplash))
    }
}
