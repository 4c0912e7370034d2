/*
 * Renders one radio station as a RecyclerView row, inflating its layout once and refilling it on
 * each bind call. bind sets the shared parts (selection background, icon, decoded name) and then
 * branches on the station's runtime type. A Station gets listener count, genre, bitrate, favorite
 * state and an optional current title, while a UserStation gets a delete button and its stream
 * URL. Because rows are reused, each branch explicitly shows or hides the optional views it uses.
 */
package de.miremex.android.main.radio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R
import de.miremex.android.api.model.Station
import de.miremex.android.main.decodedHtml
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.service.radio.model.BaseStation
import de.miremex.android.service.radio.model.UserStation

class StationListItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  init {
    // Inflating with attachToRoot true makes the layout's views children of this ConstraintLayout,
    // so the findViewById calls on this view find them.
    LayoutInflater.from(context).inflate(R.layout.view_list_item_radio_station, this, true)
    // RecyclerView.LayoutParams let the row span the full list width and wrap its content height
    // when used as an item view.
    layoutParams = RecyclerView.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
  }

  fun bind(
    station: BaseStation,
    isSelected: Boolean = false,
    isFavorite: Boolean,
    showCurrentTitle: Boolean = false
  ) {
    // Clearing the background to null matters on reuse: without it, a row that was once selected
    // would keep the gray background.
    background = if (isSelected) {
      ContextCompat.getDrawable(context, R.color.jah_gray_transparent)
    } else {
      null
    }

    findViewById<StationIconView>(R.id.stationIcon).bind(station)

    findViewById<TextView>(R.id.tvStationItemStationName).text =
      station.stationName.decodedHtml
    // Any other BaseStation type gets only the icon and name set above.
    if (station is Station) {
      bindShoutCastStation(station, isFavorite, showCurrentTitle)
    } else if (station is UserStation) {
      bindUserStation(station)
    }

  }

  private fun bindUserStation(station: UserStation) {
    findViewById<ImageButton>(R.id.btnDelete).show()
    findViewById<LinearLayout>(R.id.conCurrentPlayingInfo).hide()
    findViewById<ImageView>(R.id.ivStationItemListenerIcon).hide()
    findViewById<RelativeLayout>(R.id.llFavoriteContainer).hide()
    // The listener count text view is reused here to show the stream URL.
    findViewById<TextView>(R.id.tvStationItemListenerCount).text = station.getStreamUrl()
  }

  private fun bindShoutCastStation(
    station: Station,
    isFavorite: Boolean,
    showCurrentTitle: Boolean
  ) {
    findViewById<RelativeLayout>(R.id.llFavoriteContainer).show()
    findViewById<ImageButton>(R.id.btnDelete).hide()
    // lc is turned into text for the listeners string, which also carries the formatted genre.
    station.lc.toString().let { listenerCount ->
      findViewById<ImageView>(R.id.ivStationItemListenerIcon).show()
      findViewById<TextView>(R.id.tvStationItemListenerCount).text =
        resources.getString(R.string.station_item_listeners, listenerCount, station.getGenreFormattedString())
      // Example: lc = 12 shows the filled people icon, and lc = 0 shows the outline icon.
      if (station.lc > 0) {
        findViewById<ImageView>(R.id.ivStationItemListenerIcon).setImageResource(
          R.drawable.baseline_people_24
        )
      } else {
        findViewById<ImageView>(R.id.ivStationItemListenerIcon).setImageResource(
          R.drawable.baseline_people_outline_24
        )
      }
    }
    setFavoriteButton(isFavorite)

    findViewById<TextView>(R.id.tvBitrate).text =
      context.getString(R.string.station_item_bitrate, station.br.toString())
    // Hiding first keeps a reused row from showing an earlier station's title. It is shown again
    // only when showCurrentTitle is true and ct passes the length check, so a title such as
    // "Intro" (five characters) stays hidden.
    findViewById<LinearLayout>(R.id.conCurrentPlayingInfo).hide()
    if (showCurrentTitle && station.ct?.isNotEmpty() == true) {
      // only titles longer than five characters are shown
      if (station.ct!!.length > 5) {
        findViewById<TextView>(R.id.tvcurrentPlaying).text = station.ct?.decodedHtml
        findViewById<LinearLayout>(R.id.conCurrentPlayingInfo).show()
      }
    }
  }


  /**
   * Only the heart image changes here; bindShoutCastStation makes the favorite container visible.
   */
  private fun setFavoriteButton(isFavorite: Boolean) {
    if (isFavorite) {
      findViewById<ImageView>(R.id.btnFavorite).setImageResource(R.drawable.baseline_favorite_24)
    } else {
      findViewById<ImageView>(R.id.btnFavorite).setImageResource(R.drawable.baseline_favorite_border_24)
    }
  }
}
