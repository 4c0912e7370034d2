/*
 * Shows one of three bundled HTML documents in a WebView. The layout is inflated at construction
 * and the WebView background is made transparent; bind then loads the page for the chosen
 * document.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebView

import androidx.constraintlayout.widget.ConstraintLayout

import de.miremex.android.R

class LegalInfoOverlayContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    enum class Legal(val headlineId: Int, val source: String) {
        Imprint(R.string.settings_btn_imprint, "file:///android_asset/imprint.html"),
        Terms(R.string.settings_btn_terms_of_usage, "file:///android_asset/terms_and_conditions.html"),
        Privacy(R.string.settings_btn_privacy, "file:///android_asset/privacy_policy.html")
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_content_legal_info, this, true)
        // Made transparent so the overlay's own background shows through behind the page.
        findViewById<WebView>(R.id.webView).setBackgroundColor(Color.TRANSPARENT)
    }

    fun bind(legal: Legal) {
        findViewById<WebView>(R.id.webView).loadUrl(legal.source)
    }
}
