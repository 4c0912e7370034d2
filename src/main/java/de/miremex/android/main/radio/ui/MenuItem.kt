/*
 * A list row that inflates one layout and renders one of several menu entries, picking the look by
 * which bind overload the argument's type selects. Every bind calls reset() first, which hides
 * both arrow icons, the progress bar and the count badge, so a row reused by RecyclerView drops
 * whatever an earlier binding showed. Each bind then sets the label and reveals only its own icons
 * and badge. Counts come from the Data.user lists or the Genre's count, and the caller's
 * background drawable is put on the badge only when the badge is shown.
 */
package de.miremex.android.main.radio.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R
import de.miremex.android.api.model.Genre
import de.miremex.android.main.L
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.service.Data

class MenuItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // attachToRoot true makes the inflated children direct children of this layout; the
        // RecyclerView params give a full-width row as tall as its content.
        LayoutInflater.from(context).inflate(R.layout.view_list_item_genre, this, true)
        layoutParams =
            RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    private fun reset() {
        hide(findViewById<ImageView>(R.id.ivLeftArrowMenu))
        hide(findViewById<ImageView>(R.id.ivArrowRightMenu))
        hide(findViewById<ProgressBar>(R.id.ivLeftProgress))
        hide(findViewById<TextView>(R.id.tvCount))
        // The badge background is cleared too, because binds without a count never set it.
        findViewById<TextView>(R.id.tvCount).background = null
    }

    /**
     * Defaults to a left chevron, which the GoBack binding uses.
     */
    private fun showLeftIcon(@DrawableRes resource: Int = R.drawable.baseline_chevron_left_24) {
        findViewById<ImageView>(R.id.ivLeftArrowMenu)
            .setImageDrawable(ContextCompat.getDrawable(context, resource))
        show(findViewById<ImageView>(R.id.ivLeftArrowMenu))
    }

    private fun showRightIcon(@DrawableRes resource: Int = R.drawable.baseline_chevron_right_24) {
        findViewById<ImageView>(R.id.ivArrowRightMenu)
            .setImageDrawable(ContextCompat.getDrawable(context, resource))
        show(findViewById<ImageView>(R.id.ivArrowRightMenu))
    }

    /**
     * The model is not read; its type only selects this overload. While loading, the progress bar
     * takes the left slot in place of the play icon.
     */
    fun bind(model: PlayRandomStation, isLoading: Boolean = false) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = context.getText(R.string.menu_play_random_station)
        showRightIcon(R.drawable.baseline_shuffle_24)
        if (isLoading) {
            show(findViewById<ProgressBar>(R.id.ivLeftProgress))
        } else {
            showLeftIcon(R.drawable.baseline_play_circle_outline_24)
        }
    }

    fun bind(model: SearchStationsItem) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = context.getText(R.string.menu_search_stations)
        showLeftIcon(R.drawable.baseline_search_24)
        showRightIcon()
    }

    fun bind(model: SearchPlayingItem) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = context.getText(R.string.menu_search_playing_tunes)
        showLeftIcon(R.drawable.baseline_search_24)
        showRightIcon()
    }

    fun bind(model: ShowFavoriteStations, background: Drawable?) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = context.getText(R.string.search_filter_my_favorites)
        showLeftIcon(R.drawable.baseline_favorite_24)
        showRightIcon()
        // The badge appears only for a non-empty list, e.g. three favourites show "3".
        if (Data.user.favoriteShoutcastStation.size > 0) {
            findViewById<TextView>(R.id.tvCount).background = background
            findViewById<TextView>(R.id.tvCount).text = Data.user.favoriteShoutcastStation.size.toString()
            show(findViewById<TextView>(R.id.tvCount))
        }
    }

    fun bind(model: ShowUserStations, background: Drawable?) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = context.getText(R.string.search_filter_my_stations)
        showLeftIcon(R.drawable.baseline_music_note_24)
        showRightIcon()

        if (Data.user.userStations.size > 0) {
            findViewById<TextView>(R.id.tvCount).text = Data.user.userStations.size.toString()
            findViewById<TextView>(R.id.tvCount).background = background
            show(findViewById<TextView>(R.id.tvCount))
        }
    }

    fun bind(model: ShowTop500Stations) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = context.getText(R.string.menu_show_500)
        showLeftIcon(R.drawable.baseline_star_24)
        showRightIcon()
    }

    fun bind(model: ShowAllStations, background: Drawable?) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = context.getString(R.string.menu_show_all, model.genre.nameDecoded)
        showLeftIcon(R.drawable.baseline_playlist_play_24)
        showRightIcon()

        // A null or zero count shows no badge.
        model.genre.count?.let {
            if (it > 0) {
                findViewById<TextView>(R.id.tvCount).text = it.toString()
                findViewById<TextView>(R.id.tvCount).background = background
                show(findViewById<TextView>(R.id.tvCount))
            }
        }
    }

    fun bind(model: Genre, background: Drawable?) {
        reset()
        findViewById<TextView>(R.id.tvGenreName).text = model.nameDecoded
        // Unlike the ShowAllStations binding, a count of 0 still shows "0" here; only an
        // unparsable count hides the badge.
        getGenreCountText(model)?.let {
            findViewById<TextView>(R.id.tvCount).text = it
            findViewById<TextView>(R.id.tvCount).background = background
            show(findViewById<TextView>(R.id.tvCount))
        }
        showRightIcon()
    }

    /**
     * Round-trips the count through text and back, so 12 gives "12"; a null count becomes "null",
     * toInt throws, the exception is logged and null is returned.
     */
    private fun getGenreCountText(model: Genre): String? {
        try {
            return model.count.toString().toInt().toString()
        } catch (e: Exception) {
            L.d("Found genre with invalid count: ${model.count}")
        }
        return null
    }

    fun bind(model: GoBack) {
        reset()
        // A null genre falls back to a fixed string for the back label; only the left chevron is
        // shown.
        findViewById<TextView>(R.id.tvGenreName).text = context.getString(
            R.string.list_go_back, model.genre?.nameDecoded ?: context.getString(R.string.search_filter_jah_stations)
        )
        showLeftIcon()
    }
}
