/*
 * Lets the user enter a station name and stream URL, or fill both from a preset, and plays the
 * stream through ExoPlayerStreamCheck before saving it. checkStream runs its checks in order: a
 * pending check, a valid form, a duplicate URL, then the network. Only then does it switch to the
 * loading constraints and start testStation. The result comes back later through
 * onStreamSuccessful. On success the station is saved to Data.user and SharedPrefs, and events are
 * posted to tune in and close the overlay. On failure the form constraints and an error hint come
 * back. streamCheck, isStreamCheckRunning and testedStation carry state from the start of a check
 * to its callback.
 */
package de.miremex.android.main.overlay

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.animation.AnticipateOvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import de.miremex.android.InterstitialActivity
import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.events.ShowInterstitial
import de.miremex.android.main.events.UserStationAddedEvent
import de.miremex.android.main.overlay.events.CloseOverlay
import de.miremex.android.main.radio.player.ExoPlayerStreamCheck
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.isNetworkConnected
import de.miremex.android.main.hideKeyboard
import de.miremex.android.service.Data
import de.miremex.android.service.radio.events.actions.SetNewStation
import de.miremex.android.service.radio.model.UserStation

import kotlinx.android.synthetic.main.overlay_content_add_station.view.*

import org.greenrobot.eventbus.EventBus

class AddStationOverlayContent@JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet? = null,
                                                        defStyleAttr: Int = 0):
        ConstraintLayout(context, attrs, defStyleAttr),

    TextWatcher,
    TextView.OnEditorActionListener,
    ExoPlayerStreamCheck.StreamCheckCallback
{

    // A new instance is made for each test and kept so the callback and onDetachedFromWindow can
    // stop it.
    private var streamCheck: ExoPlayerStreamCheck? = null
    // Set true just before play and false first thing in the callback; while true, both the button
    // path and the enter key path do nothing.
    private var isStreamCheckRunning: Boolean = false
    // The station under test; it is the one saved when the check succeeds.
    private var testedStation: UserStation? = null

    init {
        // Inflated with attachToRoot true, so the synthetic view references used below resolve to
        // this layout's children.
        LayoutInflater.from(context).inflate(R.layout.overlay_content_add_station, this, true)

        // Both fields report to onTextChanged, so typing in either one hides a shown error hint.
        etRadioStationName.addTextChangedListener(this)
        etRadioStreamUrl.addTextChangedListener(this)

        // hook up enter
        etRadioStreamUrl.setOnEditorActionListener(this)

        // hook up button
        btnCheckAndSaveStation.setOnClickListener { checkStream() }

        // preset stations
        linkWeFunk.setOnClickListener { setExampleStation(ExampleStation.WeFunk) }
        // Each preset link only fills the two fields; the user still has to start the check with
        // the button or enter.
        linkBermuda.setOnClickListener { setExampleStation(ExampleStation.BermudaFunk) }
        linkFluxFm.setOnClickListener { setExampleStation(ExampleStation.FluxFM) }
        linkFluxDub.setOnClickListener { setExampleStation(ExampleStation.FluxDubRadio) }
        linkFluxRap.setOnClickListener { setExampleStation(ExampleStation.FluxRap) }
        linkFluxSandwich.setOnClickListener { setExampleStation(ExampleStation.FluxClubSandwich) }
        linkFluxYoga.setOnClickListener { setExampleStation(ExampleStation.FluxYoga) }

    }

    // Stops any pending stream check before the view is detached.
    override fun onDetachedFromWindow() {
        streamCheck?.stop()
        super.onDetachedFromWindow()
    }

    // region TextChangedListener
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    // Runs on every character change in either field, clearing the last error as soon as the user
    // edits.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        tvErrorHint.hide()
    }
    // endregion

    // region preset stations


    private fun setExampleStation(station: ExampleStation) {
        // setText fires onTextChanged, so choosing a preset also hides an old error hint.
        etRadioStationName.setText(station.title)
        etRadioStreamUrl.setText(station.streamUrl)
    }

    private fun isValidStation(): Boolean {

        return etRadioStationName.text.isNotEmpty() && URLUtil.isValidUrl(etRadioStreamUrl.text.toString().trim())
    }

    private fun streamUrlAlreadySaved(url: String): List<UserStation> {

        return Data.user.userStations.filter { s -> s.streamUrlString == url.trim() }
    }

    private fun checkStream() {

        // Stops a second check from starting while one is pending.
        if (isStreamCheckRunning) {
            return
        }
        if (!isValidStation()) {
            val reason = context.getString(R.string.overlay_add_station_invalid_stream)
            showErrorHint(reason)
            return
        }

        // this is a valid url

        val url = etRadioStreamUrl.text.toString().trim()

        // Uses the same trimmed URL that will be stored, so the duplicate check and the saved
        // value agree.
        val knownStations = streamUrlAlreadySaved(url)

        if (knownStations.isNotEmpty()) {

            // not allowed
            val reason = context.getString(R.string.overlay_add_station_already_exist, knownStations.first().name)
            // Only the first matching station's name is shown, even if several match.
            showErrorHint(reason)
            return
        }

        // Network connected

        if (!isNetworkConnected(context)) {
            val reason = context.getString(R.string.error_no_network)
            showErrorHint(reason)
            return
        }

        // hide keyboard

        hideKeyboard(context, btnCheckAndSaveStation)

        val info = context.getString(R.string.overlay_add_station_checking_station)
        showInfo(info)

        // This instance is only the test object; saveUserStation later builds a new UserStation
        // with a fresh id from the clock.
        val id = System.currentTimeMillis().toString()   // super ... abused as id ...
        val newStation = UserStation(id, etRadioStationName.text.toString().trim(), url)

        // The form constraints come back only in the failure branch; on success the overlay is
        // closed instead.
        showLayout(R.layout.overlay_content_add_station_loading)

        // test station
        testStation(newStation)
    }

    private fun testStation(userStation: UserStation) {

        // setup workflow
        testedStation = userStation
        // The callback target is this view, so the result arrives in onStreamSuccessful.
        streamCheck = ExoPlayerStreamCheck(context, this)
        // Set before play, so the flag is already in place even if the callback fires during play
        // itself.
        isStreamCheckRunning = true

        // play stream
        streamCheck?.play(userStation.getStreamUrl())
    }

    // Stop and the flag reset run on both branches, so after a failure the user can start a new
    // check at once.
    override fun onStreamSuccessful(success: Boolean, errorMessage: String?) {

        // force release
        streamCheck?.stop()
        isStreamCheckRunning = false

        if (success) {
            // add Users Radio Station
            val newStation = saveUserStation()
            L.d("Stream successful started")

            // The saved instance, not testedStation, is the one passed on in the tune-in events.
            closeOverlayAndTuneIn(newStation)

        } else {

            // stream fail
            btnCheckAndSaveStation.isEnabled = true

            // Restores the form constraints; a null errorMessage falls back to the fixed text.
            showLayout(R.layout.overlay_content_add_station)
            showErrorHint(errorMessage ?: "Upps... Imagine yourself an error")
        }

    }

    // Built from the tested station's name and URL, and this instance is the one tuned in. The
    // station is added to the in-memory list first, then the whole user is written to SharedPrefs.
    private fun saveUserStation(): UserStation {

        // add Users Radio Station
        val newStation = UserStation(
            System.currentTimeMillis().toString(),   // super ... abused as id ...
            testedStation!!.name,
            testedStation!!.streamUrlString)

        Data.user.userStations.add(newStation)
        SharedPrefs.saveUser(context, Data.user)

        return newStation
    }

    // Shows the success text, then posts CloseOverlay and then ShowInterstitial with the
    // AddNewStation reward.
    private fun startInterstitial() {

        val info = context?.getString(R.string.overlay_add_station_checking_station_success_ad) ?: "Tuning in station"
        showInfo(info)

        EventBus.getDefault().post(CloseOverlay())
        EventBus.getDefault().post(ShowInterstitial(InterstitialActivity.Reward.AddNewStation))
    }

    /**
     * tune in the new station and close ...
     */
    private fun closeOverlayAndTuneIn(newStation: UserStation) {

        val info = context?.getString(R.string.overlay_add_station_checking_station_success) ?: "Tuning in station"
        showInfo(info)

        // Posted in order: tune in first, then announce the added station, then close the overlay.
        EventBus.getDefault().post(SetNewStation(newStation, true))
        EventBus.getDefault().post(UserStationAddedEvent(newStation))
        EventBus.getDefault().post(CloseOverlay())
    }

    // endregion

    private fun showLayout(@LayoutRes layoutResId: Int) {

        // apply constraint Layout
        val constraintSet = ConstraintSet()

        // Only the constraints are read from the layout resource, not its views, so both layouts
        // must use the same view ids.
        constraintSet.clone(context, layoutResId)

        val changeBounds = ChangeBounds()
        changeBounds.interpolator = AnticipateOvershootInterpolator(1.0f)
        // The 1000 ms bounds change uses an anticipate-overshoot curve with tension 1.0.
        changeBounds.duration = 1000

        TransitionManager.beginDelayedTransition(this.addNewStationConstraint, changeBounds)
        constraintSet.applyTo(addNewStationConstraint)
    }


    private fun showErrorHint(reason: String) {

        tvErrorHint.text = reason
        tvErrorHint.show()
    }

    private fun showInfo(message: String) {

        // Sets only the text; its visibility comes from whichever constraints were applied last.
        tvCheckingStation.text = message
    }

    // region TextView.OnEditorActionListener
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

        // Returns false while a check is pending, so the action is not consumed.
        if (isStreamCheckRunning) {

            L.e("FIXME, ENTER DURING STREAM CHECK")

            return false
        }

        // If the event comes from the "enter" key or the "done" action
        if ((event?.keyCode == KeyEvent.KEYCODE_ENTER) ||
            (actionId == EditorInfo.IME_ACTION_DONE)) {

            // The enter key and the IME done action both take the same path as the button.
            checkStream()

            // Return true to indicate that the
            // event has been handled.
            return true

        } else {
            // Returning false allows other listeners to react to the
            // press of the enter key if needed.
            return false
        }
    }
    // endregion

//    region ExampleStations
    private enum class ExampleStation(@DrawableRes val image: Int, val title: String, val streamUrl: String) {

        /**
         * setExampleStation copies only title and streamUrl into the fields.
         */
        WeFunk(R.drawable.wefunk_radio_small, "WeFunk Radio", "https://s-00.wefunkradio.com:8443/wefunk64.mp3"),
        BermudaFunk(R.drawable.bermudafunk_small, "bermudafunk", "http://streaming.fueralle.org:8000/bermudafunk_high"),

        FluxFM(R.drawable.flux_fm_small, "Flux FM", "http://streams.fluxfm.de/live/mp3-320/streams.fluxfm.de/"),
        FluxRap(R.drawable.flux_rap_small, "Flux Rap", "http://streams.fluxfm.de/fluxrap/mp3-320/streams.fluxfm.de/"),
        FluxYoga(R.drawable.flux_fm_yoga, "Flux Yoga", "http://streams.fluxfm.de/yogasounds/mp3-320/streams.fluxfm.de/"),
        FluxDubRadio(R.drawable.flux_dub_radio_small, "Dub Radio", "http://streams.fluxfm.de/dubradio/mp3-320/streams.fluxfm.de/"),
        FluxClubSandwich(R.drawable.flux_clubsandwich_small, "Club sandwich", "http://streams.fluxfm.de/clubsandwich/mp3-320/streams.fluxfm.de/")
    }
//    endregion
}
