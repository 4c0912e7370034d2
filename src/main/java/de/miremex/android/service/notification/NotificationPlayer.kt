/*
 * Builds the custom player notification for the current radio station and reposts it whenever an
 * EventBus event changes what it should show. The handlers for player state, buffering, ICY title,
 * title-stop, favorites and remote-update events write to the shared fields station, state,
 * isBuffering and stationPlayerInfo, then call updatePlayerNotification. That call redraws the
 * whole layout through create() and posts it under one fixed id. Nothing is posted until create()
 * has been called once. Handlers run on both background and main threads, so the synchronized
 * update serializes the redraws.
 */
package de.miremex.android.service.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import de.miremex.android.MainActivity
import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.isCleanCurrentTitle
import de.miremex.android.main.events.UpdateRemotePlayer
import de.miremex.android.main.sounds.JahSoundsManager
import de.miremex.android.service.Data
import de.miremex.android.service.radio.RadioPlayerManager
import de.miremex.android.service.radio.events.update.ExoPlayerBufferingEvent
import de.miremex.android.service.radio.events.update.ExoPlayerStateChangeEvent
import de.miremex.android.service.radio.events.update.IcyMetaDataChangeEvent
import de.miremex.android.service.radio.events.update.IcyMetaStoppedEvent
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.stations.FavoritesChangedEvent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationPlayer(val context: Context, var station: BaseStation) {
    private val TAG = NotificationPlayer::class.simpleName

    /**
     * Null until the first create() call, so every event before that only updates fields and posts
     * nothing.
     */
    private var notificationManager: NotificationManager? = null
    private var state: RadioPlayerManager.RadioState =
        RadioPlayerManager.RadioState.ReadyToPlay
    private var isBuffering = false
    /**
     * Text for the content line. A state change, a clean ICY title or the title-stop event
     * overwrites it, and the one that arrived last is shown.
     */
    private var stationPlayerInfo: String = context.getString(R.string.radio_state_ready_to_play)

    private var notification: Notification? = null

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: ExoPlayerStateChangeEvent) {
        // create() lets buffering take precedence over the player state, so a leftover true would
        // keep the spinner over a Playing or Stopped layout.
        isBuffering = false
        updateStation(event.station, event.state)
        updatePlayerNotification()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: ExoPlayerBufferingEvent) {
        isBuffering = event.isBuffering
        updatePlayerNotification()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: IcyMetaDataChangeEvent) {
        // A title that fails isCleanCurrentTitle is dropped, and the previous text stays on
        // screen.
        if (isCleanCurrentTitle(event.newInfo)) {
            stationPlayerInfo = event.newInfo
            updatePlayerNotification()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IcyMetaStoppedEvent) {
        stationPlayerInfo = context.getString(R.string.icy_state_stopped)
        updatePlayerNotification()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FavoritesChangedEvent) {
        // This compares against Data.currentStation, not this.station, so a favorite toggled on
        // any other station causes no repost.
        if (event.station.stationId == Data.currentStation.stationId) updatePlayerNotification()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateRemotePlayer) {
        updatePlayerNotification()
    }


    /**
     * Replaces any ICY title with a state text. After a state change, a track title shows again
     * only on the next IcyMetaDataChangeEvent. Error and Stopped carry their own message text
     * rather than a string resource.
     */
    private fun updateStation(currentStation: BaseStation, state: RadioPlayerManager.RadioState) {
        this.station = currentStation
        this.state = state
        stationPlayerInfo = when (state) {
            is RadioPlayerManager.RadioState.ReadyToPlay -> context.getString(R.string.radio_state_ready_to_play)
            is RadioPlayerManager.RadioState.Preparing -> context.getString(R.string.radio_state_preparing)
            is RadioPlayerManager.RadioState.Playing -> context.getString(R.string.radio_state_playing)
            is RadioPlayerManager.RadioState.Interrupted -> context.getString(R.string.radio_state_interrupted)
            is RadioPlayerManager.RadioState.Error -> state.errorMessage
            is RadioPlayerManager.RadioState.Stopped -> state.reason
        }
    }

    /**
     * Every button uses request code 0. The Intent action is what keeps the PendingIntents apart,
     * so views given the same action, like the horn button and the sound label, share one
     * PendingIntent.
     */
    private fun addIntent(viewId: Int, intent: Intent, remoteView: RemoteViews) {
        remoteView.setOnClickPendingIntent(viewId,
            PendingIntent.getBroadcast(context, 0, intent, 0))
    }

    @Synchronized
    private fun updatePlayerNotification() {
        // Nothing is posted until create() has run once, because notificationManager stays null
        // until then. The fixed id makes each update replace the notification already shown.
        // Synchronized, so the update posted last was built from the latest fields.
        notificationManager?.notify(5101982, create())
    }

    fun create(): Notification {
        // Fetched lazily. After this call has run, the event handlers start posting.
        notificationManager =
            notificationManager
                ?: context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val remoteViews = RemoteViews(context.packageName, R.layout.view_notification_player_dark)

        remoteViews.setTextViewText(R.id.tvNotiStation, station.stationName)
        remoteViews.setTextViewText(R.id.tvNotiContent, stationPlayerInfo)
        // The sound label is tappable too and sends the same horn broadcast as the button.
        remoteViews.setTextViewText(R.id.tvSoundName, JahSoundsManager.getFirstSoundName(context))
        addIntent(R.id.btnAirHorn, Intent(context.getString(R.string.intent_horn)), remoteViews)
        addIntent(R.id.tvSoundName, Intent(context.getString(R.string.intent_horn)), remoteViews)

        addIntent(R.id.llNotiPlayToggleButton,
            Intent(context.getString(R.string.intent_toggle)),
            remoteViews)
        addIntent(R.id.btnSkipPrevStation,
            Intent(context.getString(R.string.intent_prev)),
            remoteViews)
        addIntent(R.id.btnSkipNextStation,
            Intent(context.getString(R.string.intent_next)),
            remoteViews)

        addIntent(R.id.btnFavoriteStation, Intent(context.getString(R.string.intent_fav)), remoteViews)
        // The favorite icon is read from Data at build time, which is why FavoritesChangedEvent
        // triggers a redraw.
        if (Data.isCurrentFavoriteStation()) remoteViews.setImageViewResource(R.id.btnFavoriteStation,
            R.drawable.baseline_favorite_24)
        else remoteViews.setImageViewResource(
            R.id.btnFavoriteStation, R.drawable.baseline_favorite_border_24
        )

        // Buffering overrides the state. For example, with state Playing and isBuffering true, the
        // stop icon and progress bar are shown instead of the pause icon.
        if (isBuffering) {
            remoteViews.setViewVisibility(R.id.ivNotiPlay, View.GONE)
            remoteViews.setViewVisibility(R.id.ivNotiStop, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.pbNotiProgress, View.VISIBLE)
        } else {
            // Preparing looks the same as buffering. Playing shows a pause icon for the toggle
            // button. ReadyToPlay, Interrupted, Error and Stopped all fall to the play icon.
            when (state) {
                is RadioPlayerManager.RadioState.Preparing -> {
                    remoteViews.setViewVisibility(R.id.ivNotiPlay, View.GONE)
                    remoteViews.setViewVisibility(R.id.ivNotiStop, View.VISIBLE)
                    remoteViews.setViewVisibility(R.id.pbNotiProgress, View.VISIBLE)
                }
                is RadioPlayerManager.RadioState.Playing -> {
                    remoteViews.setViewVisibility(R.id.pbNotiProgress, View.GONE)
                    remoteViews.setViewVisibility(R.id.ivNotiStop, View.GONE)
                    remoteViews.setViewVisibility(R.id.ivNotiPlay, View.VISIBLE)
                    remoteViews.setImageViewResource(R.id.ivNotiPlay,
                        R.drawable.baseline_pause_circle_outline_24)
                }
                else -> {
                    remoteViews.setViewVisibility(R.id.pbNotiProgress, View.GONE)
                    remoteViews.setViewVisibility(R.id.ivNotiStop, View.GONE)
                    remoteViews.setViewVisibility(R.id.ivNotiPlay, View.VISIBLE)
                    remoteViews.setImageViewResource(R.id.ivNotiPlay,
                        R.drawable.baseline_play_circle_outline_24)
                }
            }
        }

        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder: NotificationCompat.Builder

        // Channels exist only from Android O. The channel is re-registered on every build, and
        // registering an existing id does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create a channel
            val channel = NotificationChannel("allpress_5101982",
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT).apply {
                // Keeps the frequent reposts from playing a sound or vibrating.
                setSound(null, null)
                enableVibration(false)
            }

            notificationManager!!.createNotificationChannel(channel)

            builder = NotificationCompat.Builder(context, channel.id)
        } else {
            // Before O, the builder takes no channel id.
            @Suppress("DEPRECATION")
            builder = NotificationCompat.Builder(context)
        }

        // Tapping the notification body, outside the buttons, opens MainActivity.
        val appIntent = PendingIntent.getActivity(
            context,
            0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // setAutoCancel(false) keeps the player notification in place after its body is tapped.
        builder.setSmallIcon(R.drawable.baseline_play_arrow_24)
            .setContent(remoteViews)
            .setAutoCancel(false)
            .setContentIntent(appIntent)

        // The last built notification is kept in a field and also returned to the caller.
        notification = builder.build()
        return notification!!
    }

    /**
     * Remove the playing notification.
     */
    fun removePlayerNotification(context: Context) {
        // This uses the passed context, not the field. cancelAll removes every notification of the
        // app, not just the player one. notificationManager stays set, so any later event posts
        // the notification again.
        L.d("$TAG Remove PlayerNotification called from ${context.packageName}")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        notification = null
    }

}
