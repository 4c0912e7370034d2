/*
 * Footer row for a lazily loading list that shows a load-more text or a progress bar, depending on
 * GenreAdapter.LazyLoadingState.
 */
package de.miremex.android.main.radio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R
import de.miremex.android.main.hide
import de.miremex.android.main.show
import de.miremex.android.main.radio.GenreAdapter

class LoadMoreItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_list_item_load_more, this, true)
        // Full-width RecyclerView.LayoutParams let the view serve directly as a list item, and its
        // minimum height matches a station row.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        minimumHeight = resources.getDimensionPixelSize(R.dimen.height_station_list_item)
    }

    fun bind(model: GenreAdapter.LazyLoadingState) {
        // Both views are hidden first, so a recycled row never shows both. Any state other than
        // LoadMore or Loading leaves both hidden.
        findViewById<TextView>(R.id.tvLoadMore).hide()
        findViewById<ProgressBar>(R.id.pbLoadMore).hide()
        when(model) {
            GenreAdapter.LazyLoadingState.LoadMore -> findViewById<TextView>(R.id.tvLoadMore).show()
            GenreAdapter.LazyLoadingState.Loading -> findViewById<ProgressBar>(R.id.pbLoadMore).show()
            else -> {}
        }
    }
}
