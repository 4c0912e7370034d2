/*
 * Hosts the app's single screen: a three-page pager with bottom navigation, the radio player bar,
 * the sound mixer, slide-up overlays, a banner ad view and a bound PlayerService for playback.
 * onCreate loads the user and the fallback stations into the shared Data object, binds the service
 * and calls startMireMex, which holds the real UI back behind a consent screen and splash delays.
 * Most work between components arrives as EventBus events. For that reason this activity, the
 * mixer and the player bar are registered only between onResume and onPause. Data.user is changed
 * in many places and written back to SharedPrefs on every pause.
 */
package de.miremex.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import de.miremex.android.inapp.InAppManager
import de.miremex.android.inapp.events.InAppEvents
import de.miremex.android.inapp.events.InAppInfoLoaded
import de.miremex.android.inapp.events.InAppLoadingFailed
import de.miremex.android.inapp.events.ReloadInApp
import de.miremex.android.inapp.events.StartGooglePurchaseFlow
import de.miremex.android.inapp.events.SuccessfulProUserNowEvent
import de.miremex.android.main.L
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.createVersionInfo
import de.miremex.android.main.events.ActivateUniCorn
import de.miremex.android.main.events.BackPress
import de.miremex.android.main.events.CopyTuneToClipboard
import de.miremex.android.main.events.DebugToggleAdViewEvent
import de.miremex.android.main.events.MainEvent
import de.miremex.android.main.events.OpenExternalUrl
import de.miremex.android.main.events.OpenFileChooser
import de.miremex.android.main.events.ScreenOnSettingChanged
import de.miremex.android.main.events.SendFeedback
import de.miremex.android.main.events.ShowAllPressStationsEvent
import de.miremex.android.main.events.ShowInterstitial
import de.miremex.android.main.events.ShowRateDialog
import de.miremex.android.main.events.ShowTextHintEvent
import de.miremex.android.main.events.UserStationAddedEvent
import de.miremex.android.main.events.UpdateRemotePlayer
import de.miremex.android.main.getDeviceWidth
import de.miremex.android.main.hide
import de.miremex.android.main.hideKeyboard
import de.miremex.android.main.show
import de.miremex.android.main.overlay.MasterOverlayFragment
import de.miremex.android.main.overlay.events.CloseOverlay
import de.miremex.android.main.overlay.events.OverlayEvent
import de.miremex.android.main.overlay.events.SoundFromDeviceResult
import de.miremex.android.main.radio.StationListFragment
import de.miremex.android.main.radio.player.ui.RadioPlayerUi
import de.miremex.android.main.settings.SettingsFragment
import de.miremex.android.main.sounds.GridFragment
import de.miremex.android.main.sounds.events.CloseEditSoundsModeEvent
import de.miremex.android.main.sounds.events.PlaySoundEvent
import de.miremex.android.main.sounds.events.ReloadSounds
import de.miremex.android.main.sounds.events.ReloadSoundsAfterNewAdded
import de.miremex.android.main.sounds.events.ShowEditSoundsModeEvent
import de.miremex.android.main.sounds.events.StartSoundGridAnimationEvent
import de.miremex.android.main.sounds.mixer.EditSoundsView
import de.miremex.android.main.sounds.mixer.MixerView
import de.miremex.android.main.sounds.mixer.SoundPagerView
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.main.ui.AdViewMapper
import de.miremex.android.main.ui.BaseFragment
import de.miremex.android.main.ui.CustomViewPager
import de.miremex.android.main.ui.SplashScreen
import de.miremex.android.service.Data
import de.miremex.android.service.PlayerService
import de.miremex.android.service.radio.RadioPlayerManager
import de.miremex.android.service.radio.events.actions.SetNewStation
import de.miremex.android.service.radio.events.update.ExoPlayerStateChangeEvent
import de.miremex.android.service.radio.events.update.IcyMetaDataChangeEvent
import de.miremex.android.service.stations.RadioStationSyncManager

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also serves as the connection callback for PlayerService and as the billing listener that
 * forwards purchase updates to InAppManager.
 */
class MainActivity : AppCompatActivity(), ServiceConnection, PurchasesUpdatedListener {
    /**
     * These two request codes let onActivityResult tell the audio file picker result apart from
     * the interstitial result.
     */
    private val requestCodeOpenAudioFile = 4711
    private val requestCodeInterstitial = 2357

    private lateinit var serviceIntent: Intent
    /**
     * The first back press sets this, and a delayed task clears it 1500 ms later. A second press
     * inside that window closes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Limits the "press again" hint to the first back press of each activity instance. Later first
     * presses arm the window without the snackbar.
     */
    private var showPressAgainHint: Boolean = true
    private lateinit var inAppManager: InAppManager
    private lateinit var receiver: BroadcastReceiver
    /**
     * Set by IcyMetaDataChangeEvent, cleared when the player enters Preparing, and read when the
     * current title is copied to the clipboard.
     */
    private var lastIcyStreamInfo: String? = null
    /**
     * Time in milliseconds of the last overlay event that was accepted. Overlay events that arrive
     * less than one second after it are dropped.
     */
    private var lastOverlayOpened: Long = 0
    /**
     * Stored when an interstitial is launched and consumed, then cleared, the next time the
     * activity resumes.
     */
    private var resumeReward: ResumeActivityReward? = null

    // Service handling
    var service: PlayerService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val thisContext = this
        // Has to run before getUser so a stored user exists. appStart counts every creation and is
        // saved back in onPause.
        SharedPrefs.createOrMigrateUser(thisContext)
        Data.user = SharedPrefs.getUser(thisContext)
        Data.user.appStart++

        // Load stations and check if any station has been played before
        val stationSyncManager = RadioStationSyncManager(this)
        // Starts from the fallback list and default station. A previously played station then
        // replaces the default and is sent to the player with autoPlay false.
        Data.stations = stationSyncManager.getStationFallbackJson()
        Data.currentStation = stationSyncManager.getInitialStationFallbackJson()

        Data.user.lastPlayedShoutcastStation?.let {
            L.d("Set AllPress last played station from user info")
            Data.currentStation = it
            Data.user.lastPlayedShoutcastStation = it
            EventBus.getDefault().post(SetNewStation(Data.currentStation, false))
        }

        // The genre list is loaded only in the AllPress theme.
        if (isAllPress()) Data.genreList = stationSyncManager.getGenreFallback()

        enableScreenOn(Data.user.keepScreenOn)

        // Bind Service & Google In App purchase
        serviceIntent = Intent(this@MainActivity, PlayerService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. The service field stays null until
        // onServiceConnected runs, so readers of it fall back to ReadyToPlay until then.
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
        inAppManager = InAppManager(thisContext, this@MainActivity)

        // Ad and start MireMex
        updateAdView()
        // Either shows the consent screen or builds the main UI, depending on the stored consent
        // version.
        startMireMex()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        L.d("on ActivityResult received for $requestCode, RESULT_OK = ${resultCode == Activity.RESULT_OK}")
        // For the interstitial, only a cancel is logged. Any reward is granted in
        // checkIfResumedWithReward instead.
        if (requestCode == requestCodeInterstitial) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> L.e("Error watched INTERSTITIAL")
            }
        } else if (requestCode == requestCodeOpenAudioFile) {
            when (resultCode) {
                // Each outcome posts a sticky SoundFromDeviceResult: the picked Uri when the
                // intent carries one, otherwise an error text. Sticky delivery lets a subscriber
                // that registers after this callback still receive it.
                Activity.RESULT_OK -> {
                    data?.let {
                        it.data?.let { pickedSound ->
                            EventBus.getDefault().postSticky(SoundFromDeviceResult(pickedSound))
                        } ?: run {
                            EventBus.getDefault()
                                    .postSticky(SoundFromDeviceResult(error = "Could not open sound file"))
                        }
                    } ?: run {
                        EventBus.getDefault()
                                .postSticky(SoundFromDeviceResult(error = "Could not open sound file"))
                    }
                }
                Activity.RESULT_CANCELED -> EventBus.getDefault().postSticky(
                        SoundFromDeviceResult(error = "Sound selection canceled"))
                else -> {
                    EventBus.getDefault().postSticky(
                            SoundFromDeviceResult(error = "Cannot import sound\nError-Result: $resultCode")
                    )
                    L.e("Error on pick up sound")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // These registrations pair with the unregister calls in onPause, so events are handled
        // only while the activity is in the foreground.
        EventBus.getDefault().register(this)
        EventBus.getDefault().register(mixerView)
        EventBus.getDefault().register(radioPlayerUi)

        // A new receiver is created and registered on every resume. onPause unregisters it.
        registerVolumeChange()
        checkIfResumedWithReward()

        // Refreshes the player bar on each resume. The state is ReadyToPlay while no service is
        // connected yet.
        radioPlayerUi.updateStation(Data.currentStation, service?.radioPlayerManager?.state ?: RadioPlayerManager.RadioState.ReadyToPlay)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        L.e("PlayerService disconnected from MainActivity")
    }

    override fun onServiceConnected(name: ComponentName?, serviceBinder: IBinder?) {
        L.d("PlayerService connected to MainActivity")
        // The cast assumes that PlayerService returns its JahServiceBinder.
        val binder = serviceBinder as PlayerService.JahServiceBinder
        service = binder.service
        // Hands over onStationLoadedFromService as the callback, so the player bar is refreshed
        // once the service has loaded its stations.
        service?.loadStations(::onStationLoadedFromService)
    }

    override fun onBackPressed() {
        // Back is handled in this order: first an open overlay closes, then the current pager
        // fragment may consume the press, and only then does the double-press-to-exit logic run.
        if (popOverlay()) {
            return
        } else {
            (viewPager?.adapter as? ViewPagerAdapter)?.let {
                it.getItem(viewPager.currentItem).let { currentFragment ->
                    if (currentFragment.handleBackPress()) {
                        return
                    }
                }
            }
        }

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
        } else {
            doubleBackToExitPressedOnce = true
            // Re-arms single-press behaviour after 1500 ms. Example: presses 1.0 s apart close the
            // app, presses 2.0 s apart only show or skip the hint again.
            Handler(Looper.getMainLooper()).postDelayed({
                doubleBackToExitPressedOnce = false
            }, 1500)
            if (showPressAgainHint) {
                showPressAgainHint = false
                showInfo(getString(R.string.general_press_again_to_close,
                        getString(R.string.app_name)))
            }
        }
    }

    /**
     * Grants the reward that was stored when an interstitial was launched, once the user is back
     * in this activity.
     */
    private fun checkIfResumedWithReward() {
        resumeReward?.let { reward ->
            L.d("Found reward action on resume! Consume reward $resumeReward")
            when (reward.reward) {
                InterstitialActivity.Reward.AddNewStation -> {

                    // last with a lambda walks the stations from the end and stops at the first
                    // one for which the lambda returns true. Here the lambda's result is the
                    // Boolean from postDelayed, so normally only the newest user station is
                    // scheduled to start with auto play after one second.
                    Data.user.userStations.last {
                        L.d("Start new user station after interstellar")
                        Handler(Looper.getMainLooper()).postDelayed({
                            EventBus.getDefault().post(SetNewStation(it, autoPlay = true))
                        }, 1000)
                    }
                }
                // After a sound reward, the remote player update and a sticky sound reload are
                // posted one second later.
                InterstitialActivity.Reward.AddNewSound -> {
                    Handler(Looper.getMainLooper()).postDelayed({
                        EventBus.getDefault().post(UpdateRemotePlayer())
                        EventBus.getDefault().postSticky(ReloadSoundsAfterNewAdded())
                    }, 1000)
                }
                else -> {
                }
            }
            // Cleared so the same reward is not granted again on a later resume.
            resumeReward = null
        }
    }

    /**
     * Until acceptedDsvgoVersion equals 1, only the consent screen is shown, after 1150 ms.
     * Accepting calls startMireMex again, and only then are the pager adapter, navigation
     * listener and UI set up.
     */
    private fun startMireMex() {
        // check for has accepted DSGVO
        if (Data.user.acceptedDsvgoVersion != 1) {
            // Consent branch: after 1150 ms the consent screen appears. Accepting sets the version
            // to 1 and calls this method again, which then takes the else branch.
            switchSplashStateDelayed {
                jahSplashScreen.showDSVGO(::onUserAccepted)
            }
        } else {
            radioPlayerUi.updateStation(Data.currentStation, service?.radioPlayerManager?.state
                    ?: RadioPlayerManager.RadioState.ReadyToPlay)

            // The pager adapter and navigation listener are attached only once consent exists, so
            // before that the tabs cannot switch pages.
            viewPager.adapter = ViewPagerAdapter(supportFragmentManager)
            navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

            jahSplashScreen.showLoading()

            initUi()
            updateMixerBackground()

            // The splash stays for 2000 ms. Then the grid animation starts, the splash hides, the
            // pager index shows and the rate dialog check runs.
            Handler(Looper.getMainLooper()).postDelayed({
                EventBus.getDefault().post(StartSoundGridAnimationEvent())
                jahSplashScreen.hideSplash()
                pagerIndexView.showUi()
                checkIfRateDialogShouldShow()
            }, 2000)
        }
    }

    private fun initUi() {
        // The settings icon enters sound edit mode and swaps the pager index for the edit menu.
        // The close button reverses both steps.
        pagerIndexView.findViewById<ImageView>(R.id.ivSettingsRight).setOnClickListener {
            EventBus.getDefault().post(ShowEditSoundsModeEvent())
            pagerIndexView.hide()
            editMenuView.show()
        }
        editMenuView.findViewById<ImageView>(R.id.btnEditClose).setOnClickListener {
            EventBus.getDefault().post(CloseEditSoundsModeEvent())
            editMenuView.hide()
            pagerIndexView.show()
        }
    }

    private fun updateMixerBackground() {
        // A radial gradient with three colour stops whose radius is the device width, used as the
        // background of the player and navigation area.
        val drawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
                ContextCompat.getColor(this, R.color.mixer_bg_start),
                ContextCompat.getColor(this, R.color.jah_black),
                ContextCompat.getColor(this, R.color.mixer_bg_end)
        )).apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientRadius = getDeviceWidth(this@MainActivity).toFloat()
        }
        llPlayerNavigation.background = drawable
    }

    /**
     * Runs onEnd on the main thread after 1150 ms. Both consent steps use it to pace the splash
     * transitions.
     */
    private fun switchSplashStateDelayed(onEnd: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            onEnd()
        }, 1150L)
    }

    // --------------------------------------------------------------------------------------------
    //  Navigation Handling
    // --------------------------------------------------------------------------------------------
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        EventBus.getDefault().post(CloseEditSoundsModeEvent())
        // Every tap first closes sound edit mode. Pages 0, 1 and 2 match the positions in
        // ViewPagerAdapter, and the mixer and pager index are shown only on the sounds page.
        when (item.itemId) {
            R.id.tabSounds -> {
                viewPager.setCurrentItem(0, false)
                mixerView.show()
                pagerIndexView.showUi()
                editMenuView.hide()
                return@OnNavigationItemSelectedListener true
            }
            R.id.tabStations -> {
                // In AllPress, tapping Stations while already on page 1 opens the all-stations
                // overlay instead of switching pages.
                if (isAllPress() && viewPager.currentItem == 1) {
                    // Only in All Press list, we allow show all stations overlay if we re-tap on the station list fragment
                    EventBus.getDefault().post(ShowAllPressStationsEvent())
                } else {
                    viewPager.setCurrentItem(1, false)
                    mixerView.hide()
                    pagerIndexView.hide()
                    editMenuView.hide()
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.tabSettings -> {
                viewPager.setCurrentItem(2, false)
                mixerView.hide()
                pagerIndexView.hide()
                editMenuView.hide()
                return@OnNavigationItemSelectedListener true
            }
        }
        // For ids not listed above, returning false tells the bottom navigation not to select the
        // item.
        false
    }

    // --------------------------------------------------------------------------------------------
    //  EventBus Event Handling
    // --------------------------------------------------------------------------------------------
    private fun onUserAccepted() {
        // Stores the consent version that startMireMex checks. It is persisted with the user in
        // onPause.
        Data.user.acceptedDsvgoVersion = 1
        // Shows the initial splash state, then after 1150 ms startMireMex runs again and now
        // builds the main UI.
        jahSplashScreen.showInitial()
        switchSplashStateDelayed {
            startMireMex()
        }
    }

    private fun onStationLoadedFromService() {
        // The service may call this from another thread, so the player bar update is posted to the
        // UI thread.
        runOnUiThread {
            radioPlayerUi?.updateStation(Data.currentStation, service?.radioPlayerManager?.state
                    ?: RadioPlayerManager.RadioState.ReadyToPlay)
        }
    }

    /**
     * Stores the flag in the user and applies it to the root container. The window stays awake
     * only while that view is shown.
     */
    private fun enableScreenOn(enabled: Boolean) {
        L.d("Keep screen on feature set. Enabled = $enabled")
        Data.user.keepScreenOn = enabled
        mainContainer.keepScreenOn = enabled
    }

    private fun checkIfRateDialogShouldShow() {
        // The rate dialog appears only when the stored value is not 43 and appStart is a multiple
        // of 5. Example: a count of 10 shows it 5000 ms later, a count of 11 does not.
        val didRateForThisVersion = Data.user.lastRateDialogShownForVersion == 43
        val isShowRateInterval = Data.user.appStart % 5 == 0
        L.d("Check rate dialog: user rated this version =  " +
                "$didRateForThisVersion isShowRateInterval = $isShowRateInterval")

        if (!didRateForThisVersion && isShowRateInterval) {
            L.d("Show rate dialog")
            Handler(Looper.getMainLooper()).postDelayed({
                EventBus.getDefault().post(ShowRateDialog())
            }, 5000)
        }
    }

    /**
     * Returns true only if a fragment tagged "Overlay" exists. In that case the back stack entry
     * added by showOverlay is popped, the input mode is reset and the keyboard is hidden.
     */
    private fun popOverlay(): Boolean {
        if (supportFragmentManager.findFragmentByTag("Overlay") != null) {
            L.d("Back press handled from pop Overlay")
            supportFragmentManager.popBackStack()
            resetInputMode()
            hideKeyboard(this@MainActivity, radioPlayerUi)
            return true
        }
        return false
    }

    override fun onPause() {
        // Persists the user first, so counters and settings changed during the session survive if
        // the process ends in the background.
        SharedPrefs.saveUser(this, Data.user)

        EventBus.getDefault().unregister(radioPlayerUi)
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().unregister(mixerView)

        // Unregisters the receiver that onResume registered.
        unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onDestroy() {
        L.i("Unbinding MainActivity from Player Service")
        // Corn power is reset here, so the unicorn unlock lasts only for this activity instance.
        // The service is stopped and then unbound.
        Data.hasCornPower = false
        stopService(serviceIntent)
        unbindService(this)
        super.onDestroy()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        // A cancelled purchase is ignored. Every other response code, errors included, goes to
        // InAppManager.
        if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            inAppManager.onPurchasesUpdated(billingResult, purchases)
        } else {
            L.d("User canceled billing flow. do nothing")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InAppEvents) {
        // The sticky copy is removed first, so this event is not delivered again when the activity
        // registers in a later onResume.
        EventBus.getDefault().removeStickyEvent(event)
        when (event) {
            is ReloadInApp -> inAppManager = InAppManager(this, this, true,
                    getString(R.string.hint_google_play_billing_service_success))
            is InAppLoadingFailed -> updateAdView()
            is SuccessfulProUserNowEvent -> updateAdView()
            is InAppInfoLoaded -> updateAdView()
            is StartGooglePurchaseFlow -> inAppManager.startPurchaseProVersion(
                    this, getString(R.string.hint_google_play_billing_service_purchased))
        }
    }

    private fun updateAdView() {
        // Users with isBro set get no banner. Everyone else sees the ad view, and a new ad is
        // loaded on every call.
        if (Data.user.isBro) {
            adViewMapper.hide()
        } else {
            adViewMapper.show()
            adViewMapper?.loadAd()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OverlayEvent) {
        // Overlay events, CloseOverlay included, are dropped when they arrive less than 1000 ms
        // after the last accepted one. Example: an event at 400 ms after one accepted at 0 is
        // ignored, and the timestamp stays at 0.
        if (System.currentTimeMillis() - lastOverlayOpened < 1000) {
            L.d("Dismiss overlay call, too fast.")
            return
        } else {
            lastOverlayOpened = System.currentTimeMillis()
        }
        // CloseOverlay pops the current overlay. Any other OverlayEvent opens a new
        // MasterOverlayFragment that carries the event.
        when (event) {
            is CloseOverlay -> {
                EventBus.getDefault().removeStickyEvent(event)
                popOverlay()
            }
            else -> {
                showOverlay(MasterOverlayFragment().also { it.overlayEvent = event })
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MainEvent) {
        L.d("Received Main Event ${event::class.simpleName}")
        // Dispatches app-wide requests from fragments and views to the helpers in this activity.
        // Unknown subtypes are only logged.
        when (event) {
            is BackPress -> onBackPressed()
            is OpenFileChooser -> openAudioFileChooser()
            is SendFeedback -> sendFeedBackEmail()
            is ScreenOnSettingChanged -> enableScreenOn(Data.user.keepScreenOn)
            is ShowTextHintEvent -> showInfo(event.message)
            is OpenExternalUrl -> openUrl(event.url)
            is CopyTuneToClipboard -> copyCurrentTitleToClipBoard()
            is ActivateUniCorn -> activateDaCorn(event.y)
            is DebugToggleAdViewEvent -> {
                // The debug flag hides the ad view when true and shows it when false, without
                // loading a new ad.
                if (event.debugToggle) adViewMapper.hide() else adViewMapper.show() }
            is UserStationAddedEvent -> {
            }
            is ShowInterstitial -> {
                // The reward is passed as its ordinal, and the sound name and Uri string are added
                // only when they are present.
                Intent(this, InterstitialActivity::class.java).apply {
                    putExtra("reward", event.reward.ordinal)
                    event.soundName?.let { putExtra("soundName", it) }
                    event.soundUri?.let { putExtra("soundUri", it.toString()) }
                }.also { startActivityForResult(it, requestCodeInterstitial) }
                // The pending reward is granted when this activity resumes after the ad.
                resumeReward = ResumeActivityReward(event.reward, event.soundUri, event.soundName)
            }
            else -> {
                L.i("MainEvent not consumed -> $event")
            }
        }
    }

    private fun sendFeedBackEmail() {
        // Builds a plain-text send intent whose subject holds the app name and version name and
        // whose body holds createVersionInfo. It is shown through a chooser.
        val emailAction = Intent(Intent.ACTION_SEND).apply {
            val subject = getString(R.string.feedback_mail_title,
                    getString(R.string.app_name), BuildConfig.VERSION_NAME)

            val displayedContent = getString(R.string.feedback_mail_content, createVersionInfo(this@MainActivity))

            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@radio-app.example"))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, displayedContent)
            type = "text/plain"
        }
        startActivity(Intent.createChooser(
                emailAction,
                getString(R.string.settings_share_email_chooser_title, getString(R.string.app_name)))
        )
    }

    private fun activateDaCorn(y: Float) {
        // Unlock corn power once and reload sounds
        if (!Data.hasCornPower) {
            Data.hasCornPower = true
            EventBus.getDefault().post(ReloadSounds())
        }
        // Let unicorn fly
        hideKeyboard(this, ivUnicorn)
        ivUnicorn.setBackgroundResource(R.drawable.running_unicorn)
        (ivUnicorn.background as AnimationDrawable).start()
        ivUnicorn.visibility = View.VISIBLE
        ivUnicorn.setOnClickListener {
            EventBus.getDefault().post(PlaySoundEvent(Data.uniCornSound))
        }
        // The unicorn starts at the given y just past the right edge and moves to minus its own
        // width over 2000 ms. Then it is hidden and its background is cleared. Tapping it while it
        // runs plays Data.uniCornSound.
        ivUnicorn.y = y
        ivUnicorn.x = getDeviceWidth(this@MainActivity).toFloat()
        ivUnicorn.animate().x(ivUnicorn.width * -1.0f).setDuration(2000)
                .withEndAction {
                    ivUnicorn.background = null
                    ivUnicorn.visibility = View.GONE
                }.start()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ExoPlayerStateChangeEvent) {
        // Each time playback starts, the device volume is checked. Preparing clears the old stream
        // title so a previous station's title is never copied.
        if (event.state is RadioPlayerManager.RadioState.Playing) {
            checkDeviceVolume()
        } else if (event.state is RadioPlayerManager.RadioState.Preparing) {
            // Delete old icy cast extra
            lastIcyStreamInfo = null
        }
    }

    private fun openUrl(url: String) {
        // startActivity throws when no app handles the view intent for the Uri. In that case a
        // hint is shown instead.
        try {
            L.d("Open url -> $url")
            val webpage: Uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
        } catch (exception: Exception) {
            showInfo("Cannot open link. Please install browser application")
            L.e(exception.toString())
        }
    }

    private fun resetInputMode() {
        L.d("Reset input mode")
        // Called when an overlay closes, so the soft keyboard no longer resizes or pans the
        // layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    private fun showOverlay(fragment: BaseFragment) {
        hideKeyboard(this@MainActivity, mixerView)
        val transaction = supportFragmentManager.beginTransaction()
        // The same slide animations are used for adding the overlay and for popping it from the
        // back stack.
        transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
        transaction.addToBackStack("Overlay")
        // The "Overlay" tag is what popOverlay looks up. The back stack entry lets popBackStack
        // remove the fragment.
        transaction.add(R.id.overlayContainer, fragment, "Overlay")
        // Allows the commit even when the instance state has already been saved, where a normal
        // commit would throw.
        transaction.commitAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IcyMetaDataChangeEvent) {
        // Keeps the newest stream title for copyCurrentTitleToClipBoard.
        lastIcyStreamInfo = event.newInfo
    }

    private fun copyCurrentTitleToClipBoard() {
        // With a known title, it is copied as plain text and confirmed in a snackbar. Without one,
        // a hint says the tune is unknown.
        lastIcyStreamInfo?.let { tuneInfo ->
            val clip = ClipData.newPlainText("text", tuneInfo)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(clip)
            showInfo(getString(R.string.hint_current_track_in_clipboard, tuneInfo))
        } ?: run {
            showInfo(getString(R.string.hint_radio_playing_tune_unknown))
        }
    }

    //----------------------------------------------------------------------------------------------
    // Helper & Util
    //----------------------------------------------------------------------------------------------
    /**
     * Show info with given [info]. Default button is colored, Set [actionLabel] and [actionEvent]
     * if you want to create a button that will send the [actionEvent] if clicked.
     */
    private fun showInfo(info: String, actionLabel: String? = null, actionEvent: Any? = null) {
        // The long snackbar is attached to the content root so it appears over any page or
        // overlay.
        val snackBar = Snackbar
                .make(findViewById(android.R.id.content), info, Snackbar.LENGTH_LONG).apply {
                    setActionTextColor(ContextCompat.getColor(this@MainActivity, R.color.primary_button))
                }
        // A custom action needs both the label and the event. Otherwise the default OK button only
        // dismisses the snackbar.
        if (actionLabel != null && actionEvent != null) {
            snackBar.setAction(actionLabel) {
                EventBus.getDefault().post(actionEvent)
            }
        } else {
            snackBar.setAction("OK") {
                snackBar.dismiss()
            }
        }
        snackBar.view.background = ContextCompat.getDrawable(this, R.color.jah_black_alpha_50)
        snackBar.view.findViewById<TextView>(R.id.snackbar_text).apply {
            // Up to eight lines let multi-line messages, such as the import error with its result
            // code, show in full.
            maxLines = 8
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.jah_white))
        }
        snackBar.show()
    }

    private fun openAudioFileChooser() {
        Intent().apply {
            type = "audio/*"
            action = Intent.ACTION_OPEN_DOCUMENT
        }.also {
            startActivityForResult(it, requestCodeOpenAudioFile)
        }
    }

    private fun registerVolumeChange() {
        // Listens for the system volume change broadcast so the low-volume hint can appear as soon
        // as the user turns the volume down.
        val intentFilter = IntentFilter().apply {
            addAction("android.media.VOLUME_CHANGED_ACTION")
        }
        receiver = VolumeChangeReceiver()
        registerReceiver(receiver, intentFilter)
    }

    private fun checkDeviceVolume() {
        L.d("Checking device volume")
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Shows the quiet-volume hint when the music stream volume is 0 or 1. It runs on volume
        // changes and whenever playback starts.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 2)
            showInfo(getString(R.string.hint_system_volume_quiet))
    }
    
    /**
     * Inner class so it can call checkDeviceVolume on this activity. Other actions are ignored.
     */
    inner class VolumeChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "android.media.VOLUME_CHANGED_ACTION") {
                checkDeviceVolume()
            }
        }
    }

    /**
     * Holds the reward kind and optional sound data from ShowInterstitial until the next onResume.
     */
    inner class ResumeActivityReward(
            var reward: InterstitialActivity.Reward? = null,
            var soundUri: Uri? = null,
            var soundName: String? = null
    )

    /**
     * The three page fragments are created once per adapter and reused.
     */
    class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * The adapter always reports three pages. The fragments are created with the adapter and
         * the same instances are returned on every call.
         */
        override fun getCount(): Int = 3
        private val soundFragment = GridFragment()
        private val stationFragment = StationListFragment()
        private val settingsFragment = SettingsFragment()

        /**
         * Position 0 is the sound grid and 1 the station list. Every other position, 2 included,
         * returns the settings fragment.
         */
        override fun getItem(position: Int): BaseFragment {
            return when (position) {
                0 -> soundFragment
                1 -> stationFragment
                else -> settingsFragment
            }
        }
    }
}
