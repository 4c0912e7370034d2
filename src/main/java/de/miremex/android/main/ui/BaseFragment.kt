/*
 * Shared base for fragments hosted by MainActivity. It keeps instances across configuration
 * changes, makes each fragment's root view take clicks and paints it a translucent black, and
 * offers helpers for the keyboard, back presses and animated ConstraintLayout changes. Subclasses
 * override handleBackPress to claim a back press, and the default declines it. mainActivity casts
 * the fragment's context, so it must only be read while the fragment is attached to a
 * MainActivity.
 */
package de.miremex.android.main.ui

import android.content.Context
import android.os.Bundle
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.miremex.android.MainActivity
import de.miremex.android.R
import de.miremex.android.main.L

abstract class BaseFragment : Fragment() {
    init {
        retainInstance = true
    }

    val mainActivity: MainActivity
        get() = context as MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.let {
            // A clickable, focusable root takes the touches itself, so they do not reach views
            // lying beneath the fragment.
            it.isClickable = true
            it.isFocusable = true

            context?.let { ctx ->
                it.setBackgroundColor(ContextCompat.getColor(ctx, R.color.jah_black_alpha_90))
            }
        }
    }

    /**
     * Lets the Window be Resized when the Keyboard is open
     */

    fun changeInputModeToAdjustResize() {
        mainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun hideKeyboard(view: View?) {
        if(view == null) {
            L.e("BaseFragment", "Cannot hide Keyboard on null View!")
            return
        }
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).let {
            it.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    open fun handleBackPress(): Boolean {
        return false
    }

    fun changeConstraintLayout(
        context: Context, view: ConstraintLayout, @LayoutRes layoutResourceId: Int
    ) {
        val constraintSet = ConstraintSet()
        // The target constraints come from the layout file. beginDelayedTransition must run before
        // applyTo, or the change happens at once instead of being animated with the overshooting
        // 400 ms ChangeBounds.
        constraintSet.clone(context, layoutResourceId)

        val changeBoundsTransition = ChangeBounds().apply {
            interpolator = OvershootInterpolator()
            duration = 400L
        }

        TransitionManager.beginDelayedTransition(
            view, changeBoundsTransition
        )

        constraintSet.applyTo(view)
    }
}
