/*
 * List row that shows either a loading state with a progress bar or an empty or error message,
 * depending on which bind overload is called.
 */
package de.miremex.android.main.radio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.miremex.android.R
import de.miremex.android.main.hide
import de.miremex.android.main.show

class LoadingStationsItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_list_item_loading, this, true)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun bind(loadingModel: LoadingStationsModel) {
        findViewById<ProgressBar>(R.id.progressBar).show()
        // The headline is the loading_stations string formatted with the model's text.
        findViewById<TextView>(R.id.tvHeadlineLoadingText).text = context.getString(R.string.loading_stations, loadingModel.text)
        findViewById<TextView>(R.id.tvLoadingText).hide()
        findViewById<Button>(R.id.btnEmptyState).hide()
    }

    /**
     * This overload does not touch btnEmptyState, so its visibility stays as the previous bind
     * left it, for example hidden after a loading bind.
     */
    fun bind(model: EmptyErrorListModel) {
        findViewById<ProgressBar>(R.id.progressBar).hide()
        findViewById<TextView>(R.id.tvHeadlineLoadingText).text = model.headline
        findViewById<TextView>(R.id.tvLoadingText).show()
        findViewById<TextView>(R.id.tvLoadingText).text = model.text
    }
}
