/*
 * Controls radio playback for the current station and reports each state change on EventBus. A
 * station request goes through prepareNewStation, which stops the current playback, saves the
 * station in Data, checks the network, enters Preparing and calls play. play either starts M3U
 * parsing on a worker thread, whose callback posts play back to the main looper, or builds a new
 * RadioExoPlayer at the fader volume and takes a wifi lock. ExoPlayer callbacks turn player states
 * into RadioState values. stop() cancels parsing and metadata requests, stops the player, releases
 * the lock and unregisters the noisy receiver.
 */
package de.miremex.android.service.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.HttpDataSource

import de.miremex.android.R
import de.miremex.android.api.model.Station
import de.miremex.android.main.L
import de.miremex.android.main.getRadioVolumeInPercent
import de.miremex.android.main.isNetworkConnected
import de.miremex.android.main.events.DeselectStationEvent
import de.miremex.android.main.events.ShowFaderAnimationEvent
import de.miremex.android.main.radio.player.RadioExoPlayer
import de.miremex.android.main.sounds.mixer.JahUpdateVolumeFromFader
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.service.Data
import de.miremex.android.service.radio.events.ShowSelectedStation
import de.miremex.android.service.radio.events.actions.BecomeNoisySettingChanged
import de.miremex.android.service.radio.events.actions.JahMuteRadioEvent
import de.miremex.android.service.radio.events.actions.JahRadioToggleEvent
import de.miremex.android.service.radio.events.actions.PlayerAction
import de.miremex.android.service.radio.events.actions.SetNewStation
import de.miremex.android.service.radio.events.actions.SkipToNext
import de.miremex.android.service.radio.events.actions.SkipToPrevious
import de.miremex.android.service.radio.events.update.ExoPlayerBufferingEvent
import de.miremex.android.service.radio.events.update.ExoPlayerStateChangeEvent
import de.miremex.android.service.radio.events.update.IcyMetaDataChangeEvent
import de.miremex.android.service.radio.model.BaseStation

import kotlin.concurrent.thread

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Receives ExoPlayer events and M3U parser results, and receives commands through EventBus
 * subscribers on the main thread.
 */
class RadioPlayerManager(
    val context: Context
): Player.EventListener, StationM3UParserManager.Callback {

    /**
     * Volume given to the player while muted; unmuting uses the fader volume instead.
     */
    private val muteVolume = 0f
    /**
     * Plug state from the first headset broadcast after registration, used as the baseline for
     * later changes; null until then and reset on unregister.
     */
    private var headsetPlugStateOnStart : Int? = null
    /**
     * Non-null only while registered, which lets attachGetNoisyReceiver avoid registering twice.
     */
    private var noisyAudioStreamReceiver: BecomingNoisyReceiver? = null
    /**
     * Replaced by a new instance on every play; the old one is stopped first.
     */
    private var radioExoPlayer: RadioExoPlayer? = null
    /**
     * Created on first use and then reused, so acquire and release always act on the same lock.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    //region -------------------------------- sleepmode timer ------------------------------------------------------------------------------
    fun stopFromSleepTimer(){
        // stop() leaves state unchanged, so the Stopped state with its reason is set afterwards.
        stop()
        updateState(RadioState.Stopped("Sleep Timer on end"))
    }
    //endregion

    //region -------------------------------- state handling ------------------------------------------------------------------------------
    sealed class RadioState {
        object ReadyToPlay : RadioState()
        /**
         * Holds the parser so that stop() can cancel extraction while a station is still being
         * prepared.
         */
        data class Preparing(val m3UParserManager: StationM3UParserManager) : RadioState()
        /**
         * Holds the metadata manager so that stop() or a later READY callback can cancel its title
         * request.
         */
        data class Playing(val icyStreamManager: IcyStreamManager) : RadioState()
        object Interrupted: RadioState()
        class Stopped(val reason: String): RadioState()
        data class Error(val errorMessage: String): RadioState()
    }

    /**
     * Written only through updateState in this class.
     */
    var state: RadioState = RadioState.ReadyToPlay

    /**
     * Each event carries Data.currentStation as it is when posted, so callers must update the
     * station before changing the state.
     */
    private fun updateState(state: RadioState){
        this.state = state
        L.d("ExoPlayer state change to $state")
        EventBus.getDefault().post(ExoPlayerStateChangeEvent(state, Data.currentStation))
    }
    //endregion

    //region -------------------------------- station parser listener ------------------------------------------------------------------------------
    override fun onStationM3UParsingReady(station: Station) {
        // The parser may call back off the main thread; posting keeps player creation on the main
        // thread. If the parsed station now has URLs, play goes straight to starting the player.
        Handler(Looper.getMainLooper()).post { play(station) }
    }

    override fun onFailedParseM3UStation() {
        L.e("M3U parser failed")
        // No player exists yet at this point, so setting the error state is enough.
        updateState(RadioState.Error(context.getString(R.string.error_station_not_broadcasting)))
    }
    //endregion

    //region -------------------------------- player callbacks ------------------------------------------------------------------------------

    override fun onPlayerError(error: ExoPlaybackException) {
        // An HTTP data source failure gives the "not broadcasting" message; any other cause gives
        // the general error text.
        updateState(RadioState.Error(
            (if(error.cause is HttpDataSource.HttpDataSourceException) StreamErrorMapping.StationNotBroadcasting
            else StreamErrorMapping.GeneralError)
        .getSingleLineErrorMessage(context)))
        stopWifiLockServices()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {
                 // Posts an event without changing the state field: an existing Error is reported
                 // again, and any other state is reported as ReadyToPlay.
                 EventBus.getDefault().post(
                    ExoPlayerStateChangeEvent(
                        state.let {
                            if(it is RadioState.Error) it else RadioState.ReadyToPlay
                        },
                       Data.currentStation)
                    )
            }

            Player.STATE_BUFFERING -> {
                EventBus.getDefault().post(ExoPlayerBufferingEvent(true))
            }

            Player.STATE_READY -> {
                // READY with playWhenReady means audio is playing. READY without it means playback
                // was paused, which is reported as ReadyToPlay.
                if(playWhenReady) {
                    //-------------- state = playing ---------------------
                    EventBus.getDefault().post(ExoPlayerBufferingEvent(false))
                    (state as? RadioState.Playing)?.icyStreamManager?.cancelRequestingCurrentTitle()
                    // A fresh metadata manager is made on every READY. For example, after READY,
                    // BUFFERING and READY again, the first title request is cancelled and a new
                    // one starts.
                    val playingState = RadioState.Playing(IcyStreamManager())
                    playingState.icyStreamManager.requestIcyMetaData(Data.currentStation)
                    updateState(playingState)
                }
                else {
                    //stop playing
                    updateState(RadioState.ReadyToPlay)
                }
            }
            else -> {
                // Other states such as STATE_ENDED are only logged.
                L.e("FIXME? No handling for player state $playbackState")
            }
        }
    }
    //endregion

    fun destroy() {
        // Only calls stop; no state is set and no event is posted.
        stop()
    }

    /**
     * Does not change state; callers set ReadyToPlay or Stopped afterwards. The safe casts cancel
     * only the helper that belongs to the current state.
     */
    fun stop() {
        (state as? RadioState.Playing)?.icyStreamManager?.cancelRequestingCurrentTitle()
        (state as? RadioState.Preparing)?.m3UParserManager?.cancel()
        radioExoPlayer?.stop()
        stopWifiLockServices()
        removeGetNoisyReceiver()
    }

    private fun play(station : BaseStation) {
        //extract m3u if needed
        if(station is Station && station.streamUrlList.isNullOrEmpty()){
            L.d("Play station, no url found, start m3u parsing")
            // Kotlin's thread() applies only a positive priority, so 0 keeps the default.
            // Extraction runs only if the state is still Preparing when the thread starts, so a
            // stop or toggle made in between skips it.
            thread(start = true,
                isDaemon = false,
                contextClassLoader =null,
                name = null,
                priority = 0
            ) {
                (state as? RadioState.Preparing)
                    ?.let { it.m3UParserManager.extractM3UFileForStation(this, station) }
            }
            // The player is started later from onStationM3UParsingReady.
            return
        }

        //station ready to play - start playing it
        radioExoPlayer?.stop()
        // The new player starts at the current fader volume, not at any mute setting.
        radioExoPlayer = RadioExoPlayer(context).apply {
            volume = this@RadioPlayerManager.radioVolume
        }
        radioExoPlayer?.addListener(this)
        radioExoPlayer?.play(station.getStreamUrl())

        // Example: a fader at 15% gives 0.15, which is below 0.2, so the quiet-radio animation is
        // shown.
        if(radioVolume < 0.2f) {
            EventBus.getDefault().post(ShowFaderAnimationEvent(ShowFaderAnimationEvent.FaderAnimation.RADIO_QUIET))
        }

        startWifiLockServices()
    }

    fun skipToNextStation() {
        // Autoplay is decided before prepareNewStation stops playback, so the next station plays
        // only if the radio was playing or preparing.
        val station = Data.getNextStationAllPress()
        L.d("Prepare new station id ${station.stationId}")
        prepareNewStation(station, startWithAutoPlay())
    }

    fun skipToPreviousStation() {
        // Passing true makes the same lookup return the previous station.
        val station = Data.getNextStationAllPress(true)
        L.d("Prepare new station id ${station.stationId}")
        prepareNewStation(station, startWithAutoPlay())
    }

    /**
     * From ReadyToPlay, Interrupted, Stopped or Error, Data.currentStation is restarted with
     * autoplay.
     */
    fun toggle(){
        when(state){
            is RadioState.Preparing,
            is RadioState.Playing -> {
                stop()
                updateState(RadioState.ReadyToPlay)
            }
            else -> {
                prepareNewStation()
            }
        }
    }

    // * ------------------ Handle audio output switch

    private fun attachGetNoisyReceiver(){
        // Registration happens at most once; a second call only logs an error.
        if(noisyAudioStreamReceiver == null) {
            L.d("Noisy: Register new noisy receiver")
            noisyAudioStreamReceiver = BecomingNoisyReceiver()
            context.registerReceiver(noisyAudioStreamReceiver, createNoisyFilter())
        }
        else {
            L.e("Noisy: Did not attach noisy receiver. Should be attached already?!")
        }
    }

    /**
     * Resetting the baseline makes the next registration record a fresh plug state.
     */
    private fun removeGetNoisyReceiver() {
        noisyAudioStreamReceiver?.let {
            L.d("Noisy: Unregister noisy stream receiver")
            context.unregisterReceiver(it)
        }
        noisyAudioStreamReceiver = null
        headsetPlugStateOnStart = null
    }

    private fun startWithAutoPlay() = (state is RadioState.Playing || state is RadioState.Preparing)

    /**
     * The order matters: stop the old playback, save the new station, post the selection, check
     * autoplay and network, then set Preparing and play.
     */
    private fun prepareNewStation(station: BaseStation = Data.currentStation, autoPlay: Boolean = true) {
        if(state is RadioState.Preparing || state is RadioState.Playing) {
            stop()
            updateState(RadioState.ReadyToPlay)
        }

        if(isAllPress()) {
            //deselect current station in list
            EventBus.getDefault().post(DeselectStationEvent(Data.currentStation))
        }

        if(Data.user.stopRadioOnOutputChange) attachGetNoisyReceiver()

        // The station is also saved on the user as the last played one.
        Data.currentStation = station
        Data.user.lastPlayedStationId = Data.currentStation.stationId
        (station as? Station)?.let { Data.user.lastPlayedShoutcastStation = it }

        EventBus.getDefault().post(ShowSelectedStation(station))

        // Without autoplay the station is only selected and shown.
        if(!autoPlay) {
            updateState(RadioState.ReadyToPlay)
            L.d("No autoplay for station set")
            return
        }

        // With no network, the state becomes Error and nothing is parsed or played.
        if (!isNetworkConnected(context)) {
            val msg = context.getString(R.string.error_no_network)
            updateState(RadioState.Error(msg))
            return
        }

        //check if we have url or start parsing
        val m3UParser = StationM3UParserManager()
        updateState(RadioState.Preparing(m3UParser))
        play(Data.currentStation)
    }


    /**
     * WifiLocks are reference-counted by default, so the isHeld check keeps acquires from stacking
     * up beyond what one release would free.
     */
    private fun startWifiLockServices() {
        L.d("Lock -> Requesting wifi and power lock")
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wifiLock ?: wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "allpress:JahWifiLock")
        wifiLock?.let {
            if (!it.isHeld) wifiLock?.acquire()
        }
    }

    /**
     * Releases only a held lock, so calling this twice, as after an error and a later stop, does
     * nothing the second time.
     */
    private fun stopWifiLockServices() {
        wifiLock?.let {
            if (it.isHeld) {
                wifiLock?.release()
                L.d("Lock -> Wifi released")
            }
        }
    }

    /**
     * An inner class, so it can call this manager's stop and updateState.
     */
    inner class BecomingNoisyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action -> {
                    L.d("Noisy: Become noisy intent called")
                    stop()
                    updateState(RadioState.Stopped("Player stopped, audio output changed"))
                }
                Intent.ACTION_HEADSET_PLUG == intent.action -> {
                    // The headset plug broadcast is sticky, so the first delivery after
                    // registration reports the current state: 0 for unplugged, 1 for plugged.
                    val plugState = intent.extras?.get("state") as? Int
                    if (plugState != null) {
                        if(headsetPlugStateOnStart == null) {
                            L.d("Noisy: Register receiver, Headset plug state =  $plugState")
                            headsetPlugStateOnStart = plugState
                        }
                        else if(plugState != headsetPlugStateOnStart) {
                        // A plug state that differs from the baseline stops the player and becomes
                        // the new baseline.
                        L.d("Noisy: Headset plug state change from $headsetPlugStateOnStart to $plugState. Stop Player ")
                            headsetPlugStateOnStart = plugState
                            stop()
                            updateState(RadioState.Stopped("Player stopped, headset " +
                                    if(headsetPlugStateOnStart == 1) "plugged out" else "plugged in"))
                        }
                        else {
                            // A repeat of the baseline value is only logged.
                            L.e("Noisy: FIXME? Unknown state in headset plug receicer")
                        }
                    } else {
                        L.e("Noisy: Cannot parse headset plugged state")
                    }
                }
                else -> {L.i("Noisy: FIXME? Unmapped action for -> ${intent.action}")}
            }
        }
    }

    private fun createNoisyFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        return filter
    }

    /**
     * Read from the current fader on each access, for example 50 percent gives 0.5.
     */
    private val radioVolume get() = getRadioVolumeInPercent(Data.faderPosition) / 100f
    /**
     * Unmuting sets the current fader volume, not the volume the player had before muting.
     */
    private fun mute(mute: Boolean){
        if(mute) radioExoPlayer?.volume = muteVolume
        else radioExoPlayer?.volume = radioVolume
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PlayerAction) {
        when (event) {
            is SetNewStation ->{ prepareNewStation(event.station, true) }
            is JahRadioToggleEvent -> toggle()
            is JahMuteRadioEvent -> mute(event.mute)
            is SkipToNext -> skipToNextStation()
            is SkipToPrevious -> skipToPreviousStation()
            is BecomeNoisySettingChanged ->  {
                // Turning the setting on registers the receiver only while Playing. Turning it off
                // unregisters the receiver right away.
                if(Data.user.stopRadioOnOutputChange){
                    when(state){
                        is RadioState.Playing -> attachGetNoisyReceiver()
                        else -> L.e("Noisy cannoot attach, not playing")
                    }
                }
                else removeGetNoisyReceiver()
            }
            else -> L.e("Unknown PlayerAction $event")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: JahUpdateVolumeFromFader) {
        // Fader updates go straight to the player and override a mute set earlier.
        radioExoPlayer?.volume = event.volumePerCent / 100f
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IcyMetaDataChangeEvent) {
        Data.currentStation.getCurrentTitle()
    }

    //region unused events
    override fun onLoadingChanged(isLoading: Boolean) { }
    override fun onRepeatModeChanged(repeatMode: Int) {     }
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {    }
    override fun onPositionDiscontinuity(reason: Int) {  }
    override fun onSeekProcessed() {    }
    //endregion
}
