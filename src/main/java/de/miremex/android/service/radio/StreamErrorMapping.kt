/*
 * Pairs a title resource with a message resource for each stream error case and joins the two into
 * one display line through the given Context.
 */
package de.miremex.android.service.radio

import android.content.Context
import de.miremex.android.R

enum class StreamErrorMapping(private val titleResourceId: Int, private val messageResourceId: Int) {
    GeneralError(R.string.error_stream, R.string.error_unknown),
    StationNotBroadcasting(R.string.error_stream, R.string.error_station_not_broadcasting);

    private fun getErrorTitleText(context: Context): String{
        return context.getString(titleResourceId)
    }

    private fun getErrorMessageText(context: Context): String{
        return context.getString(messageResourceId)
    }

    /**
     * The result has the form 'title - message'; both entries share one title resource, so only
     * the message part tells them apart.
     */
    fun getSingleLineErrorMessage(context: Context): String{
        return getErrorTitleText(context) + " - " + getErrorMessageText(context)
    }
}
