/*
 * Presents a minutes field and shortcut buttons for a sleep timer, so the user can start a new
 * timer or cancel a running one. The view watches its own minutes field, so the set button is
 * enabled only while that field holds text. Starting turns the minutes into an absolute
 * epoch-millisecond stamp, writes it to Data.user.sleepTimerStamp and posts StartTimer. Every
 * press of the set button ends by posting CloseOverlay, even when parsing fails.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.overlay.events.CloseOverlay
import de.miremex.android.main.settings.events.CancelSleepTimer
import de.miremex.android.main.settings.events.StartTimer
import de.miremex.android.service.Data
import org.greenrobot.eventbus.EventBus
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Full screen overlay content for setting the sleep timer
 */
class SleepTimerOverlayContent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr),
    TextWatcher {

    /**
     * Left empty because only onTextChanged is used, but the TextWatcher interface requires these
     * two callbacks.
     */
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    init {

        LayoutInflater.from(context).inflate(R.layout.overlay_content_sleep_timer, this, true)

        findViewById<TextView>(R.id.vSleepTimerHeadline).text =
            context.getString(R.string.dialog_set_timer_text, context.getString(R.string.app_name))

        findViewById<EditText>(R.id.etMinutes).requestFocus()
        // The preset buttons rely on this registration, because replacing the field's text fires
        // onTextChanged and enables the set button.
        findViewById<EditText>(R.id.etMinutes).addTextChangedListener(this)

        // A stamp of 0 means no timer is running, so the cancel button appears only for a non-zero
        // stamp. After cancelling, the button hides itself, since nothing re-checks the stamp
        // later.
        if (Data.user.sleepTimerStamp != 0L) {
            findViewById<Button>(R.id.btnCancelSleepTimer).show()
            findViewById<Button>(R.id.btnCancelSleepTimer).setOnClickListener {
                EventBus.getDefault().post(CancelSleepTimer())
                findViewById<Button>(R.id.btnCancelSleepTimer).hide()
            }
        } else {
            findViewById<Button>(R.id.btnCancelSleepTimer).hide()
        }

        findViewById<Button>(R.id.btnSetSleepTimer).setOnClickListener {
            try {
                // toInt throws NumberFormatException for non-digit text or a value outside Int
                // range. The catch below logs it, and then nothing is stored or started.
                val timerInMinutes = findViewById<EditText>(R.id.etMinutes).text.toString().toInt()

                // The minutes are multiplied as Long and then added to the epoch milliseconds.
                // For example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms after now.
                val sleepTimerStamp = Date().time + timerInMinutes * 60L * 1000
                val formattedTime =
                    DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.SHORT,
                        Locale.getDefault()
                    ).format(
                        sleepTimerStamp
                    )

                L.d("SleepTimer set to $formattedTime")

                // The stamp is stored before StartTimer is posted, so subscribers that read
                // Data.user see the new value.
                Data.user.sleepTimerStamp = sleepTimerStamp

                EventBus.getDefault().post(StartTimer())

            } catch (e: Exception) {
                L.e(e)
            } finally {
                EventBus.getDefault().post(CloseOverlay())
            }
        }

        // Each preset only fills the field, for example 2 h becomes "120". The timer starts only
        // when the set button is pressed.
        findViewById<Button>(R.id.btn30min).setOnClickListener {
            findViewById<EditText>(R.id.etMinutes).text = SpannableStringBuilder("30")
        }

        findViewById<Button>(R.id.btn1h).setOnClickListener {
            findViewById<EditText>(R.id.etMinutes).text = SpannableStringBuilder("60")
        }

        findViewById<Button>(R.id.btn2h).setOnClickListener {
            findViewById<EditText>(R.id.etMinutes).text = SpannableStringBuilder("120")
        }

        findViewById<Button>(R.id.btn4h).setOnClickListener {
            findViewById<EditText>(R.id.etMinutes).text = SpannableStringBuilder("240")
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null or empty text disables the button, and any other text enables it, even text that is
        // not a number.
        findViewById<Button>(R.id.btnSetSleepTimer).isEnabled = s?.isNotEmpty() == true
    }
}
