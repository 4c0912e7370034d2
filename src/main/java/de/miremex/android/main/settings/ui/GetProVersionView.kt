/*
 * Shows the pro version offer. The init block inflates the layout and fills the headline and price
 * button, and a tap on the price button posts StartGooglePurchaseFlow to the default EventBus. The
 * price text comes from Data.proVersionPrice, with a string resource as fallback, and
 * updateInAppPrice is public so it can be run again when that value changes. animatePrice plays a
 * resource animation on the same button.
 */
package de.miremex.android.main.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import de.miremex.android.R
import de.miremex.android.inapp.events.StartGooglePurchaseFlow
import de.miremex.android.main.show
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.main.ui.AllPressBackgroundView
import de.miremex.android.main.ui.RastafariBackgroundView
import de.miremex.android.service.Data

import org.greenrobot.eventbus.EventBus

class GetProVersionView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
  init {
    LayoutInflater.from(context).inflate(R.layout.view_get_pro_version, this, true)

    findViewById<TextView>(R.id.tvGetProVersionHeadline).text =
      context.getString(R.string.in_app_btn_purchase)

    // Runs right after inflation, so the button shows either the known price or the fallback
    // before any later update.
    updateInAppPrice()
    findViewById<Button>(R.id.tvPrice).setOnClickListener {
      EventBus.getDefault().post(StartGooglePurchaseFlow())
    }
    // Only the chosen background is made visible; the other keeps whatever visibility the layout
    // gives it.
    if (isAllPress()) {
      findViewById<AllPressBackgroundView>(R.id.allBackground).show()
    } else {
      findViewById<RastafariBackgroundView>(R.id.appBackground).show()
    }
  }

  fun animatePrice() {
    findViewById<Button>(R.id.tvPrice).startAnimation(
      AnimationUtils.loadAnimation(
        context,
        R.anim.buy_me_animation
      )
    )

  }

  /**
   * Example: with proVersionPrice null, the fallback price string fills the format's placeholder
   * instead.
   */
  fun updateInAppPrice() {
    findViewById<Button>(R.id.tvPrice).apply {
      text = String.format(
        resources.getString(R.string.get_pro_version_button_text),
        Data.proVersionPrice ?: context.getString(R.string.in_app_product_fallback_price)
      )
    }
  }
}
