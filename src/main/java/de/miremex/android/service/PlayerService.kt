/*
 * Runs a bound, sticky Android service that owns the radio, sound, station-sync and notification
 * components and connects them to the EventBus and to broadcast actions from the notification.
 * onCreate builds the managers, registers the broadcast receiver and the bus subscribers. A bound
 * client then calls loadStations, which moves the service to the foreground and starts the sync.
 * The sync manager calls back into onStationUpdated, which fills the shared Data store, picks the
 * current station, posts a sticky reload event and runs the caller's lambda. Bus events drive a
 * sleep timer that stops the radio on the main thread, and onDestroy undoes the registrations and
 * stops playback.
 */
package de.miremex.android.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.settings.events.CancelSleepTimer
import de.miremex.android.main.settings.events.SleepTimerEvent
import de.miremex.android.main.settings.events.StartTimer
import de.miremex.android.main.settings.events.UpdateSleepTimer
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.main.theme.isMireMex
import de.miremex.android.service.notification.NotificationPlayer
import de.miremex.android.service.radio.RadioPlayerManager
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.sounds.SoundPlayerManager
import de.miremex.android.service.stations.RadioStationSyncManager
import de.miremex.android.service.stations.ReloadStationsEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

/**
 * Implements the sync callback so that radioStationSyncManager reports finished station lists
 * through onStationUpdated.
 */
class PlayerService : Service(),
    RadioStationSyncManager.Callback {

    private lateinit var radioStationSyncManager: RadioStationSyncManager
    /**
     * Public so bound clients can reach it through JahServiceBinder.service; it is assigned in
     * onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var radioPlayerManager: RadioPlayerManager
    lateinit var soundPlayerManager: SoundPlayerManager
    private lateinit var notificationPlayer: NotificationPlayer
    /**
     * Assigned only in loadStations and invoked in onStationUpdated, so a sync result must not
     * arrive before loadStations has run.
     */
    private lateinit var stationLoadedLambda: () -> Unit
    private val binder: JahServiceBinder = JahServiceBinder()
    private var receiver: PlayerBroadcastReceiver? = null
    /**
     * Bound to the main looper, so the sleep timer runnable runs on the main thread whichever
     * thread posts it.
     */
    private val sleepTimerHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps the pending sleep timer so that a new timer, a cancel or onDestroy can remove it.
     */
    private var sleepTimerRunnable: Runnable? = null
    /**
     * Used only to log how long the initial sync took.
     */
    private var startStationSyncTime = 0L

    override fun onCreate() {
        super.onCreate()
        L.d("PlayerService created")
        soundPlayerManager = SoundPlayerManager(applicationContext)
        radioStationSyncManager = RadioStationSyncManager(applicationContext)
        radioPlayerManager = RadioPlayerManager(applicationContext)
        // Built from the station current at creation; loadStations replaces this instance once a
        // client binds.
        notificationPlayer = NotificationPlayer(applicationContext, Data.currentStation)
        registerBroadCastReceiver(true)
        initEventBusListener()
    }

    override fun onDestroy() {
        L.d("PlayerService onDestroyCalled")
        registerBroadCastReceiver(false)
        removeEventBusListener()
        // Drops a pending sleep timer so it cannot fire against managers that are already
        // destroyed.
        sleepTimerRunnable?.let { sleepTimerHandler.removeCallbacks(it) }
        soundPlayerManager.stopAllSounds()
        notificationPlayer.removePlayerNotification(applicationContext)
        radioPlayerManager.destroy()
        super.onDestroy()
    }

    /**
     * START_STICKY lets the system recreate the service after killing it, possibly with a null
     * intent; the intent is ignored here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * Gives in-process clients a direct reference to this service instance instead of an IPC
     * interface.
     */
    inner class JahServiceBinder : Binder() {
        val service: PlayerService
            get() = this@PlayerService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     *  Starts the foreground notification and the initial station sync; [onStationLoaded] runs once the stations are loaded
     */
    fun loadStations(onStationLoaded: () -> Unit) {
        // A fresh instance picks up the station current at this call; the one from onCreate is
        // unregistered first, so only one player handles the events.
        EventBus.getDefault().unregister(notificationPlayer)
        notificationPlayer = NotificationPlayer(applicationContext, Data.currentStation)
        EventBus.getDefault().register(notificationPlayer)
        val notification = notificationPlayer.create()
        // Puts the service in the foreground with the notification built just above.
        startForeground(5101982, notification)

        stationLoadedLambda = onStationLoaded
        startStationSyncTime = System.currentTimeMillis()
        L.d("Start initial loading in PlayerService")
        radioStationSyncManager.startInitialSync(this)
    }

    override fun onStationUpdated(stationList: List<BaseStation>) {
        // The list is stored before the current station is chosen and before the sticky event is
        // posted, so subscribers that read Data see the new stations; because the event is sticky,
        // subscribers that register later still receive it.
        Data.stations = stationList
        Data.currentStation = findInitialStation(stationList)
        EventBus.getDefault().postSticky(ReloadStationsEvent())
        L.d("Stations loaded after ${System.currentTimeMillis() - startStationSyncTime}ms")
        stationLoadedLambda()
    }

    /**
     * Priority is the AllPress last Shoutcast station, then the persisted id in the list, then the
     * user stations, then the MireMex name matches, then the first entry. An empty list that
     * reaches the fallback throws IndexOutOfBoundsException.
     */
    private fun findInitialStation(stationList: List<BaseStation>): BaseStation {

        // AllPress resumes the last played Shoutcast station
        if (isAllPress() && Data.user.lastPlayedShoutcastStation != null) {
            L.d("Found initial station user data. ")
            return Data.user.lastPlayedShoutcastStation!!
        }
        // Find persisted last played station
        val id = Data.user.lastPlayedStationId
        if (id != null) {
            // Find previously persisted station
            var storedStation = stationList.firstOrNull { it.stationId == id }
            if (storedStation != null) {
                L.d("Found initial station in shared pref. Returning ${storedStation.stationName}")
                return storedStation
            } else {
                // Find previously persisted user station
                val storedUserStation =
                    Data.user.userStations.firstOrNull { it.id == id }
                if (storedUserStation != null) {
                    L.d("Found initial user station in shared pref. Returning ${storedUserStation.name}")
                    return storedUserStation
                }
            }
        }

        // Miremex app start with certain default stations
        if (isMireMex()) {
            L.d("No initial station found.Check for favorite Jah Stations ")
            // Find 24/7 reggae station in the stations list and return this as a default station
            val stationContainingName = "24-7 Reggae"
            // Matching is a case-sensitive substring test, and the first station in list order
            // that matches wins.
            var newStation = stationList.firstOrNull { it.stationName.contains(stationContainingName) }
            if (newStation != null) {
                L.d("Set initial station to jah  initial user station in shared pref. Returning ${newStation.stationName}")
                return newStation
            }

            // Find La Grosse Radio station in the stations list and return this as a default station
            val stationToFind = "La Grosse Radio"
            newStation = stationList.firstOrNull { it.stationName.contains(stationToFind) }
            if (newStation != null) {
                L.d("Set initial station to jah  initial user station in shared pref. Returning ${newStation.stationName}")
                return newStation
            }
        }
        // Fall back to the first station in the station list
        return stationList[0]
    }

    /**
     * MAIN delivery keeps every read and write of sleepTimerRunnable on the main thread, the same
     * thread as sleepTimerHandler and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SleepTimerEvent) {
        if (event is StartTimer) {
            // The delay is the stored stamp minus the current time; for example, a stamp 30
            // minutes ahead gives 1,800,000 ms and is logged as 30min.
            val ms = Date(Data.user.sleepTimerStamp).time - Date().time
            L.d("Sleep Timer started for ${ms / 60 / 1000}min ")
            // A timer set again replaces the pending one.
            sleepTimerRunnable?.let { sleepTimerHandler.removeCallbacks(it) }
            sleepTimerRunnable = Runnable {
                L.d("Sleep Timer stopped radio streaming")
                radioPlayerManager.stopFromSleepTimer()
                // A stamp of 0 marks that no sleep timer is set.
                Data.user.sleepTimerStamp = 0
            }
            sleepTimerHandler.postDelayed(sleepTimerRunnable as Runnable, ms)
        } else if (event is CancelSleepTimer) {
            // Clears the stamp, removes any pending runnable and posts UpdateSleepTimer so
            // listeners can refresh their timer display.
            Data.user.sleepTimerStamp = 0
            if (sleepTimerRunnable != null) sleepTimerHandler.removeCallbacks(sleepTimerRunnable as Runnable)
            EventBus.getDefault().post(UpdateSleepTimer())
        }
    }

    /**
     * Registers the service for SleepTimerEvent along with the three managers; the
     * notificationPlayer registered here is the onCreate instance, which loadStations later swaps
     * out.
     */
    private fun initEventBusListener() {
        EventBus.getDefault().register(this)
        EventBus.getDefault().register(notificationPlayer)
        EventBus.getDefault().register(soundPlayerManager)
        EventBus.getDefault().register(radioPlayerManager)
    }

    /**
     * Unregisters whichever notificationPlayer is current, which is the loadStations instance once
     * that method has run.
     */
    private fun removeEventBusListener() {
        EventBus.getDefault().unregister(radioPlayerManager)
        EventBus.getDefault().unregister(notificationPlayer)
        EventBus.getDefault().unregister(soundPlayerManager)
        EventBus.getDefault().unregister(this)
    }

    /**
     * With true, a new receiver is created for the five notification actions; with false, it is
     * unregistered only when one exists, so a repeated disable does nothing.
     */
    private fun registerBroadCastReceiver(enable: Boolean) {
        if (enable) {
            receiver = PlayerBroadcastReceiver()
            val intentFilter = IntentFilter()
            // The action strings come from resources, and PlayerBroadcastReceiver compares against
            // the same resource strings, so both sides stay in step.
            intentFilter.addAction(applicationContext.getString(R.string.intent_toggle))
            intentFilter.addAction(applicationContext.getString(R.string.intent_horn))
            intentFilter.addAction(applicationContext.getString(R.string.intent_next))
            intentFilter.addAction(applicationContext.getString(R.string.intent_prev))
            intentFilter.addAction(applicationContext.getString(R.string.intent_fav))
            registerReceiver(receiver, intentFilter);
        } else {
            if (receiver != null) {
                unregisterReceiver(receiver)
                receiver = null
            }
        }
    }

    /**
     * Inner class so it can reach the service's managers; each action string maps to exactly one
     * call, and any other action is logged as an error and otherwise ignored.
     */
    inner class PlayerBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            L.d("Received action from notification player: ${intent.action}")
            val action = intent.action
            when {
                action == context.getString(R.string.intent_toggle) -> radioPlayerManager.toggle()
                action == context.getString(R.string.intent_horn) -> soundPlayerManager.playFirstSound()
                action == context.getString(R.string.intent_next) -> radioPlayerManager.skipToNextStation()
                action == context.getString(R.string.intent_prev) -> radioPlayerManager.skipToPreviousStation()
                // Toggles the favorite state of the current station in the shared Data store.
                action == context.getString(R.string.intent_fav) -> Data.toggleFavoriteCurrentStation()
                else -> L.e("Received unmapped broadcast -> $intent")
            }
        }
    }
}
