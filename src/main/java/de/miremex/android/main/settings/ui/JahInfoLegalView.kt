/*
 * Builds a footer text with four clickable phrases. The info string resource is formatted with the
 * app name, the version and four label strings. The first occurrence of each label then gets a
 * span whose click posts an event to the default EventBus: OpenExternalUrl for nerdoc, and
 * ShowLegal with Imprint, Terms or Privacy for the others. The footer TextView gets a link color
 * and LinkMovementMethod before the spanned text is set.
 */
package de.miremex.android.main.settings.ui

import android.content.Context
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.miremex.android.R
import de.miremex.android.main.events.OpenExternalUrl
import de.miremex.android.main.getAppVersion
import de.miremex.android.main.overlay.LegalInfoOverlayContent
import de.miremex.android.main.overlay.events.ShowLegal
import de.miremex.android.main.ui.ClickableTextLinkSpan

import org.greenrobot.eventbus.EventBus

class JahInfoLegalView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
  init {
    LayoutInflater.from(context).inflate(R.layout.view_legal_notice, this, true)
    val nerdoc = context.getString(R.string.settings_nerdoc_codinger)
    val imprint = context.getString(R.string.settings_btn_imprint)
    val terms = context.getString(R.string.settings_btn_terms_of_usage)
    val privacy = context.getString(R.string.settings_btn_privacy)

    // The same label strings go into this format call and into the indexOf calls below, so each
    // must appear verbatim in the result for its span to be placed.
    val infotext: String = context.getString(
      R.string.settings_info_text,
      context.getString(R.string.app_name),
      getAppVersion(context),
      nerdoc,
      imprint,
      terms,
      privacy
    )

    // Each anonymous span only posts an event; opening the link or the overlay is left to whatever
    // subscribes.
    val nerdocClickableText = object : ClickableTextLinkSpan() {
      override fun onClick(widget: View) {
        EventBus.getDefault().post(OpenExternalUrl("http://www.app-maker.example/"))
      }
    }

    val imprintClickableText = object : ClickableTextLinkSpan() {
      override fun onClick(widget: View) {
        EventBus.getDefault().post(ShowLegal(LegalInfoOverlayContent.Legal.Imprint))
      }
    }

    val termsClickableText = object : ClickableTextLinkSpan() {
      override fun onClick(view: View) {
        EventBus.getDefault().post(
          ShowLegal(
            LegalInfoOverlayContent.Legal.Terms
          )
        )

      }
    }

    val privacyClickableText = object : ClickableTextLinkSpan() {
      override fun onClick(view: View) {
        EventBus.getDefault().post(
          ShowLegal(
            LegalInfoOverlayContent.Legal.Privacy
          )
        )
      }
    }

    findViewById<TextView>(R.id.tvFooter).setLinkTextColor(
      ContextCompat.getColor(
        context,
        R.color.link_color
      )
    )
    // Without LinkMovementMethod, the TextView would not pass taps on to the clickable spans.
    findViewById<TextView>(R.id.tvFooter).movementMethod = LinkMovementMethod.getInstance()
    val spannableString = SpannableString(infotext)

    // indexOf finds the first match, so if a label's text also appears earlier in the info text,
    // the span lands there. Example: a label found at index 40 with length 7 covers 40 up to 47,
    // and text inserted at either edge does not join the span.
    spannableString.setSpan(
      nerdocClickableText,
      infotext.indexOf(nerdoc),
      infotext.indexOf(nerdoc) + nerdoc.length,
      SPAN_EXCLUSIVE_EXCLUSIVE
    )

    spannableString.setSpan(
      imprintClickableText,
      infotext.indexOf(imprint),
      infotext.indexOf(imprint) + imprint.length,
      SPAN_EXCLUSIVE_EXCLUSIVE
    )
    spannableString.setSpan(
      termsClickableText,
      infotext.indexOf(terms),
      infotext.indexOf(terms) + terms.length,
      SPAN_EXCLUSIVE_EXCLUSIVE
    )
    spannableString.setSpan(
      privacyClickableText,
      infotext.indexOf(privacy),
      infotext.indexOf(privacy) + privacy.length,
      SPAN_EXCLUSIVE_EXCLUSIVE
    )


    // The finished SpannableString is set last, so the TextView receives all four spans at once.
    findViewById<TextView>(R.id.tvFooter).text = spannableString

  }
}
