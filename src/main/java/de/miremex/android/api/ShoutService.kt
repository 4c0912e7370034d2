package de.miremex.android.api

import android.content.Context
import com.google.gson.Gson
import de.miremex.android.BuildConfig
import de.miremex.android.R
import de.miremex.android.api.model.Data
import de.miremex.android.api.model.Genrelist
import de.miremex.android.api.model.ShoutcastResponse
import de.miremex.android.api.model.Station
import de.miremex.android.api.model.Stationlist
import de.miremex.android.main.radio.LazyLoader
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * SHOUTcast Radio Directory API (JSON). Requests run on the calling thread, so callers call from a
 * worker thread and get their callbacks there. A limit is "offset,count". The directory leaves the
 * station key out of an empty page; such a station list is handed on with an empty station list.
 */
class ShoutService(private val context: Context) {

    private val client = OkHttpClient()

    /**
     * parentid=0 gives every top genre with its sub-genres nested in its own genrelist.
     */
    fun loadGenres(onSuccess: (Genrelist) -> Unit, onError: (String) -> Unit) {
        request("genre/secondary", mapOf("parentid" to "0"), onError) { data ->
            data.genrelist?.let(onSuccess) ?: onError("No genres")
        }
    }

    /**
     * The public API documents legacy/Top500 as XML only; f=json is sent all the same, so only a
     * server that answers it with JSON (like the stand-in) gives stations, any other answer ends in
     * onError.
     */
    fun loadTop500(limit: String, onSuccess: (List<Station>) -> Unit, onError: (String) -> Unit) {
        request("legacy/Top500", mapOf("limit" to limit), onError) { onSuccess(it.stationlist?.station ?: listOf()) }
    }

    fun searchStations(term: String, lazyLoader: LazyLoader, onSuccess: (List<Station>) -> Unit, onError: (String) -> Unit) {
        request("station/advancedsearch", mapOf("search" to term, "limit" to lazyLoader.limit), onError) {
            onSuccess(it.stationlist?.station ?: listOf())
        }
    }

    fun searchCurrentPlaying(term: String, lazyLoader: LazyLoader, onSuccess: (Stationlist) -> Unit, onError: (String) -> Unit) {
        request("station/nowplaying", mapOf("ct" to term, "limit" to lazyLoader.limit), onError) { data ->
            data.stationlist?.let { onSuccess(it.copy(station = it.station ?: listOf())) } ?: onError("No stations")
        }
    }

    /**
     * Without a lazy loader no limit is sent.
     */
    fun loadStationsForGenreId(id: String, lazyLoader: LazyLoader?, onSuccess: (Stationlist) -> Unit, onError: (String) -> Unit) {
        request("station/advancedsearch", mapOf("genre_id" to id, "limit" to lazyLoader?.limit), onError) { data ->
            data.stationlist?.let { onSuccess(it.copy(station = it.station ?: listOf())) } ?: onError("No stations")
        }
    }

    /**
     * Any failure (network, HTTP status, unparsable body, statusCode other than 200) goes to onError.
     * A load whose thread was interrupted (cancelled by the caller) calls neither callback.
     */
    private fun request(path: String, params: Map<String, String?>, onError: (String) -> Unit, onData: (Data) -> Unit) {
        val url = HttpUrl.get(BuildConfig.SHOUTCAST_API_URL + path).newBuilder()
            .addQueryParameter("k", context.getString(R.string.shoutcast_dev_key))
            .addQueryParameter("f", "json")
        params.forEach { (key, value) -> if (value != null) url.addQueryParameter(key, value) }

        val response = try {
            client.newCall(Request.Builder().url(url.build()).build()).execute().use {
                if (!it.isSuccessful) return onError("HTTP ${it.code()}")
                Gson().fromJson(it.body()?.string(), ShoutcastResponse::class.java).response
            }
        } catch (e: Exception) {
            return if (Thread.currentThread().isInterrupted) Unit else onError(e.toString())
        }
        if (Thread.currentThread().isInterrupted) return
        if (response.statusCode == 200L) onData(response.data) else onError(response.statusText)
    }
}
