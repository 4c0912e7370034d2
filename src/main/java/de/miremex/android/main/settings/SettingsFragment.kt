/*
 * Settings screen that wires its buttons to events on the default EventBus and mirrors user state
 * held in Data. onViewCreated binds the listeners and the two toggle buttons. Each toggle handler
 * flips a flag on Data.user, reselects its button and posts a change event. While resumed, the
 * fragment is registered on the bus: onResume redraws the pro-version panel and the sleep-timer
 * button, and the subscribers redraw them again when sleep-timer or in-app events arrive. Outbound
 * actions such as opening a URL, showing an overlay or sending feedback are posted as events
 * rather than handled here; only sharing starts an activity directly.
 */
package de.miremex.android.main.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import de.miremex.android.BuildConfig
import de.miremex.android.R
import de.miremex.android.inapp.events.InAppEvents
import de.miremex.android.inapp.events.InAppInfoLoaded
import de.miremex.android.inapp.events.InAppLoadingFailed
import de.miremex.android.inapp.events.ReloadInApp
import de.miremex.android.inapp.events.SuccessfulProUserNowEvent
import de.miremex.android.main.L
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.User
import de.miremex.android.main.events.OpenExternalUrl
import de.miremex.android.main.events.ScreenOnSettingChanged
import de.miremex.android.main.events.SendFeedback
import de.miremex.android.main.hide
import de.miremex.android.main.overlay.events.AddNewStation
import de.miremex.android.main.overlay.events.EditSleepTimer
import de.miremex.android.main.overlay.events.ShowAddNewSound
import de.miremex.android.main.overlay.events.ShowFAQ
import de.miremex.android.main.overlay.events.ShowTutorial
import de.miremex.android.main.settings.events.SleepTimerEvent
import de.miremex.android.main.settings.ui.GetProVersionView
import de.miremex.android.main.show
import de.miremex.android.main.ui.BaseFragment
import de.miremex.android.main.ui.SelectButton
import de.miremex.android.service.Data
import de.miremex.android.service.radio.events.actions.BecomeNoisySettingChanged

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingsFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both add-station buttons post the same event, so either one opens the same flow.
        requireView().findViewById<AppCompatButton>(R.id.btnAddNewStation).setOnClickListener {
            EventBus.getDefault().post(AddNewStation())
        }
        requireView().findViewById<AppCompatButton>(R.id.btnAddNewStationSquare).setOnClickListener {
            EventBus.getDefault().post(AddNewStation())
        }

        requireView().findViewById<AppCompatButton>(R.id.btnAddNewSound).setOnClickListener {
            EventBus.getDefault().post(ShowAddNewSound())
        }
        requireView().findViewById<AppCompatButton>(R.id.btnAddNewSoundSquare).setOnClickListener {
            EventBus.getDefault().post(ShowAddNewSound())
        }

        // The selection is set before bind so the button starts out matching the stored setting;
        // the handler then keeps the two in step by reselecting after each flip.
        requireView().findViewById<SelectButton>(R.id.btnKeepScreenOn).isSelected = Data.user.keepScreenOn
        requireView().findViewById<SelectButton>(R.id.btnKeepScreenOn).bind(
            R.string.settings_keep_screen_on_title,
            R.string.settings_keep_screen_on_subtitle
        ) {
            Data.user.keepScreenOn = !Data.user.keepScreenOn
            requireView().findViewById<SelectButton>(R.id.btnKeepScreenOn).isSelected = Data.user.keepScreenOn
            // This is posted after the flag changes, so subscribers reading Data.user see the new
            // keepScreenOn value.
            EventBus.getDefault().post(ScreenOnSettingChanged())
        }

        requireView().findViewById<SelectButton>(R.id.btnStopRadioOnOutputChange).isSelected =
            Data.user.stopRadioOnOutputChange
        requireView().findViewById<SelectButton>(R.id.btnStopRadioOnOutputChange).bind(
            R.string.settings_stop_radio_output_change_title, R.string.settings_stop_radio_output_change_subtitle
        ) {
            Data.user.stopRadioOnOutputChange = !Data.user.stopRadioOnOutputChange
            requireView().findViewById<SelectButton>(R.id.btnStopRadioOnOutputChange).isSelected =
                Data.user.stopRadioOnOutputChange
            // The same order applies here: the stored flag is flipped and shown first, then
            // subscribers are told the setting changed.
            EventBus.getDefault().post(BecomeNoisySettingChanged())
        }

        requireView().findViewById<AppCompatButton>(R.id.btnOpenFaq).setOnClickListener {
            EventBus.getDefault().post(ShowFAQ())
        }

        requireView().findViewById<AppCompatButton>(R.id.btnOpenHowToUse).setOnClickListener {
            EventBus.getDefault().post(ShowTutorial())
        }

        requireView().findViewById<AppCompatButton>(R.id.btnWatchTutorial).setOnClickListener {
            EventBus.getDefault().post(OpenExternalUrl("https://www.youtube.com/watch?v=A62lZEk-F-I"))
        }

        // The reload button is shown only while the store connection has not succeeded; the in-app
        // subscriber calls this again after load results arrive.
        updateShowCheckGoogleConnection()

        requireView().findViewById<ImageView>(R.id.ivRazzzonesLogo).setOnClickListener {
            EventBus.getDefault().post(OpenExternalUrl("https://sound-partner.example/"))
        }
        requireView().findViewById<ImageView>(R.id.ivShoutcastLogo).setOnClickListener {
            EventBus.getDefault().post(OpenExternalUrl("https://www.shoutcast.com"))
        }

        // The sync time is filled in only once, at view creation, so a sync made while the screen
        // is open is not reflected until the view is recreated.
        requireView().findViewById<TextView>(R.id.tvLastStationSync).text =
            getString(R.string.settings_last_station_sync, getLastStationSync())

        requireView().findViewById<AppCompatButton>(R.id.btnSendFeedback).setOnClickListener {
            EventBus.getDefault().post(SendFeedback())
        }

        requireView().findViewById<AppCompatButton>(R.id.btnRate).setOnClickListener {
            // The rate URL comes from a format string with this build's application id substituted
            // into it.
            EventBus.getDefault()
                .post(OpenExternalUrl(requireContext().getString(R.string.google_play_rate_url, BuildConfig.APPLICATION_ID)))
        }

        requireView().findViewById<AppCompatButton>(R.id.btnShare).setOnClickListener {
            showShareDialog()
        }
    }

    /**
     * Registration here pairs with unregistration in onPause, so events posted while paused are
     * not received. The two updates below redraw from Data to cover anything that changed
     * meanwhile.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        updateProVersionView()
        updateSleepTimerButton()

    }

    /**
     * This must pair with the register call in onResume, because EventBus throws if the same
     * subscriber is registered twice.
     */
    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    /**
     * Any SleepTimerEvent triggers a full redraw of the button from Data; the event's contents are
     * not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SleepTimerEvent) {
        updateSleepTimerButton()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InAppEvents) {
        // Every InAppEvents subtype is removed from the sticky store before filtering, so later
        // sticky subscribers never get it, even when it causes no redraw here.
        EventBus.getDefault().removeStickyEvent(event)
        if (event is InAppLoadingFailed || event is SuccessfulProUserNowEvent || event is InAppInfoLoaded) {
            updateProVersionView()
            updateShowCheckGoogleConnection()
        }
    }

    /**
     * The user is replaced with a default-constructed User and saved at once. Views already bound
     * keep showing the old values until they are rebuilt or refreshed.
     */
    internal fun cleanDevelopInfo() {
        Data.user = User()
        SharedPrefs.saveUser(requireContext(), Data.user)
    }

    private fun updateShowCheckGoogleConnection() {
        if (Data.playStoreConnectionSuccessful) {
            requireView().findViewById<AppCompatButton>(R.id.btnReloadGooglePlay).hide()
        } else {
            requireView().findViewById<AppCompatButton>(R.id.btnReloadGooglePlay).show()
            // The listener is reattached on each call while the connection is down;
            // setOnClickListener replaces the previous one, so repeated calls don't stack.
            requireView().findViewById<AppCompatButton>(R.id.btnReloadGooglePlay).setOnClickListener {
                EventBus.getDefault().post(ReloadInApp())
            }
        }
    }

    private fun updateProVersionView() {
        // An isBro user never sees the panel; for other users the price is refreshed before the
        // panel is shown.
        if (Data.user.isBro) requireView().findViewById<GetProVersionView>(R.id.getProVersionView).hide()
        else {
            requireView().findViewById<GetProVersionView>(R.id.getProVersionView).updateInAppPrice()
            requireView().findViewById<GetProVersionView>(R.id.getProVersionView).show()
        }
    }

    private fun updateSleepTimerButton() {
        // sleepTimerStamp is read as epoch milliseconds. A timer counts as running only if it ends
        // strictly after now; otherwise the idle branch runs.
        val sleepTime: Calendar = Calendar.getInstance().apply { time = Date(Data.user.sleepTimerStamp) }
        val today = Calendar.getInstance()
        if (sleepTime.after(today)) /*is sleepTimer still running (end date is later than today) */ {
            L.d("Found running sleeptimer")
            // The activated state marks a running timer, and the idle branch clears it again.
            requireView().findViewById<AppCompatButton>(R.id.btnSettingsSetTimer).isActivated = true
            //show end-time only
            val endTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(sleepTime.timeInMillis))
            // The day label comes from comparing day-of-year numbers. With today at day 120, a
            // timer ending on day 120 reads as today, one ending on day 121 reads as tomorrow, and
            // one ending on day 125 shows its medium date instead.
            when {
                //is today?
                today[Calendar.DAY_OF_YEAR] == sleepTime[Calendar.DAY_OF_YEAR] ->
                    requireView().findViewById<AppCompatButton>(R.id.btnSettingsSetTimer).text =
                        getString(R.string.settings_set_timer_activated, getString(R.string.settings_set_timer_today), endTime)
                //is tomorrow?
                today[Calendar.DAY_OF_YEAR] == sleepTime[Calendar.DAY_OF_YEAR] - 1 ->
                    requireView().findViewById<AppCompatButton>(R.id.btnSettingsSetTimer).text =
                        getString(R.string.settings_set_timer_activated, getString(R.string.settings_set_timer_tomorrow), endTime)
                else -> {
                    // Any other day shows a locale medium date together with the short end time.
                    val endDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(sleepTime.timeInMillis))
                    requireView().findViewById<AppCompatButton>(R.id.btnSettingsSetTimer).text =
                        getString(R.string.settings_set_timer_activated, endDate, endTime)
                }
            }
        } else {
            requireView().findViewById<AppCompatButton>(R.id.btnSettingsSetTimer).isActivated = false
            requireView().findViewById<AppCompatButton>(R.id.btnSettingsSetTimer).text = getString(R.string.settings_set_timer_idle)
        }
        // The listener is set on every redraw, whether running or idle, and each call replaces the
        // previous one.
        requireView().findViewById<AppCompatButton>(R.id.btnSettingsSetTimer).setOnClickListener {
            EventBus.getDefault().post(EditSleepTimer())
        }
    }

    /**
     * This builds a plain-text ACTION_SEND with the app name as subject and a message that embeds
     * the store web URL for this application id; the chooser lets the user pick the target app.
     * Any exception raised while building or starting it is only logged.
     */
    private fun showShareDialog() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            val shareMessage = getString(R.string.settings_share_content,
                getString(R.string.google_play_web_url, BuildConfig.APPLICATION_ID))
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.settings_share_dialog_title)))
        } catch (e: Exception) {
            L.e(e.toString())
        }
    }

    private fun getLastStationSync(): String {
        // The sync stamp is formatted as epoch milliseconds with a medium date and a short time in
        // the device's default locale.
        return DateFormat
            .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
            .format(Date(Data.user.lastStationSync))
    }
}
