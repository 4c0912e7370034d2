/*
 * Builds the radio player bar. Its buttons and station texts post SkipToPrevious, SkipToNext,
 * JahRadioToggleEvent and CopyTuneToClipboard to the default EventBus, and it redraws itself from
 * events it receives on the main thread. updateStation is the full refresh: from a BaseStation and
 * a RadioState it fills the name, icon, play button, genres, status line and favorite button, and
 * ExoPlayerStateChangeEvent goes through it. Metadata, stop and favorite events touch only the
 * status line or the favorite icon. The @Subscribe methods run only while this object is
 * registered with EventBus.
 */
package de.miremex.android.main.radio.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import de.miremex.android.R
import de.miremex.android.api.model.Station
import de.miremex.android.main.hide
import de.miremex.android.main.isCleanCurrentTitle
import de.miremex.android.main.show
import de.miremex.android.main.radio.ui.StationIconView
import de.miremex.android.main.theme.isAllPress
import de.miremex.android.service.Data
import de.miremex.android.service.radio.RadioPlayerManager
import de.miremex.android.service.radio.events.actions.JahRadioToggleEvent
import de.miremex.android.service.radio.events.actions.SkipToNext
import de.miremex.android.service.radio.events.actions.SkipToPrevious
import de.miremex.android.main.events.CopyTuneToClipboard
import de.miremex.android.service.radio.events.update.ExoPlayerStateChangeEvent
import de.miremex.android.service.radio.events.update.IcyMetaDataChangeEvent
import de.miremex.android.service.radio.events.update.IcyMetaStoppedEvent
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.stations.FavoritesChangedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RadioPlayerUi @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_player_radio, this, true)
        // minimumHeight takes an Int, so the pixel dimension is truncated, for example 56.7
        // becomes 56.
        minimumHeight = resources.getDimension(R.dimen.height_radio_player).toInt()

        findViewById<ImageButton>(R.id.btnSkipPreviousStation)
            .setOnClickListener { EventBus.getDefault().post(SkipToPrevious()) }

        findViewById<ImageButton>(R.id.btnSkipNextStation)
            .setOnClickListener { EventBus.getDefault().post(SkipToNext()) }

        // The listener covers the whole PlayPauseButton container and only posts the event. The
        // icon changes when updateStation is next called with a new state.
        findViewById<PlayPauseButton>(R.id.btnPlayStopTogglePlayer)
            .setOnClickListener {
                EventBus.getDefault().post(JahRadioToggleEvent())
            }

        // The station name and the status line post the same event, so a tap on either text has
        // the same effect.
        findViewById<TextView>(R.id.tvStationItemStationName).setOnClickListener { 
            // copy tune to clipboard
            EventBus.getDefault().post(CopyTuneToClipboard())
        }
        findViewById<TextView>(R.id.tvRadioStationInfo).setOnClickListener { 
            // copy tune to clipboard
            EventBus.getDefault().post(CopyTuneToClipboard())
        }
    }

    /**
     * Reads the favorite flag from Data on every call, so the icon follows Data and not anything
     * stored in this view.
     */
    private fun updateFavoriteButton(station: Station) {
        if (Data.isFavoriteStation(station)) {
            findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.baseline_favorite_24)
        } else {
            findViewById<ImageButton>(R.id.btnFavorite).setImageResource(R.drawable.baseline_favorite_border_24)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ExoPlayerStateChangeEvent) {
        // Any player state change redraws the whole bar with the station and state carried by the
        // event.
        updateStation(event.station, event.state)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IcyMetaDataChangeEvent) {
        // Metadata that fails isCleanCurrentTitle is dropped, and the previous status text stays.
        if (isCleanCurrentTitle(event.newInfo)) {
            updateStationInfo(event.newInfo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FavoritesChangedEvent) {
        // The changed station is compared by stationId with Data.currentStation, not with the
        // station last passed to updateStation, and changes for other ids are ignored.
        if (event.station.stationId == Data.currentStation.stationId) {
            updateFavoriteButton(event.station)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IcyMetaStoppedEvent) {
        // Unlike metadata updates, this applies no filter and always replaces the status line with
        // the stopped text.
        context.getString(R.string.icy_state_stopped).let { updateStationInfo(it) }
    }


    /**
     * This changes views, so it must run on the main thread. The event handler reaches it through
     * ThreadMode.MAIN.
     */
    fun updateStation(currentStation: BaseStation, state: RadioPlayerManager.RadioState) {
        findViewById<TextView>(R.id.tvStationItemStationName).text =
            currentStation.stationName

        findViewById<StationIconView>(R.id.stationIcon).bind(currentStation)
        findViewById<PlayPauseButton>(R.id.btnPlayStopTogglePlayer).bind(state)

        // The smart cast to Station is what lets getGenreFormattedString be called. Any other
        // BaseStation gets the hide call on the genre view even when isAllPress() is true.
        if (isAllPress() && currentStation is Station) {
            findViewById<TextView>(R.id.tvRadioGenres).show()
            findViewById<TextView>(R.id.tvRadioGenres).text =
                currentStation.getGenreFormattedString()
        } else {
            findViewById<TextView>(R.id.tvRadioGenres).hide()
        }

        // Fixed states use string resources, while Error and Stopped show their own message or
        // reason. Later metadata or stop events can overwrite this text until the next call.
        when (state) {
            is RadioPlayerManager.RadioState.ReadyToPlay -> {
                context.getString(R.string.radio_state_ready_to_play).let { updateStationInfo(it) }
            }
            is RadioPlayerManager.RadioState.Preparing -> {
                context.getString(R.string.radio_state_preparing).let { updateStationInfo(it) }
            }
            is RadioPlayerManager.RadioState.Playing -> {
                context.getString(R.string.radio_state_playing).let { updateStationInfo(it) }
            }
            is RadioPlayerManager.RadioState.Interrupted -> {
                context.getString(R.string.radio_state_interrupted).let { updateStationInfo(it) }
            }
            is RadioPlayerManager.RadioState.Error -> {
                updateStationInfo(state.errorMessage)
            }
            is RadioPlayerManager.RadioState.Stopped -> {
                updateStationInfo(state.reason)
            }

        }

        // Only a Station gets a visible favorite button, and its icon is set from Data before any
        // click.
        if (currentStation is Station) {
            findViewById<ImageButton>(R.id.btnFavorite).show()
            updateFavoriteButton(currentStation)
            // A new listener replaces the previous one on each call, so the toggle acts on the
            // station from the latest call. The click does not redraw the icon; that happens
            // through the FavoritesChangedEvent handler.
            findViewById<ImageButton>(R.id.btnFavorite).setOnClickListener {
                Data.toggleFavorite(currentStation)
            }
        } else {
            findViewById<ImageButton>(R.id.btnFavorite).hide()
        }
    }

    /**
     * When the new text equals the current one, nothing is set. Setting isSelected to true on a
     * TextView is what lets marquee scrolling run, if the layout enables it.
     */
    private fun updateStationInfo(text: String) {
        if (findViewById<TextView>(R.id.tvRadioStationInfo).text != text) {
            findViewById<TextView>(R.id.tvRadioStationInfo).text = text
            findViewById<TextView>(R.id.tvRadioStationInfo).isSelected = true
        }
    }
}
