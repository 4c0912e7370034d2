package de.miremex.android.service.radio

import de.miremex.android.api.ShoutCastAPI
import de.miremex.android.api.model.Station
import de.miremex.android.main.L
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class StationM3UParserManger {

    private var station: Station? = null
    private var parseM3UThread: Thread? = null

    fun cancel() {
        parseM3UThread?.interrupt()
    }

    /**
     * Callbacks run on the worker thread, not on the caller's. Neither is called unless a
     * successful response is read.
     */
    fun extractM3UFileForStation(callback: Callback, station: Station){
        // Any earlier lookup is interrupted first, since only the newest thread is kept for
        // cancel().
        parseM3UThread?.interrupt()
        this.station = station
        tuneInStationAndGetM3UFile(station, callback)
    }

    private fun tuneInStationAndGetM3UFile(station: Station, callback: Callback){
        parseM3UThread = thread {
            L.d("M3U: tune in  " + station.name)
            val okHttpClient = OkHttpClient()
            val retrofit = Retrofit.Builder()
                .baseUrl( de.miremex.android.BuildConfig.SHOUTCAST_TUNEIN_URL )
                .client( okHttpClient )
                .build()
            val service = retrofit.create(ShoutCastAPI::class.java)
            val request = service.getStationM3U( station.stationId )
            try {
                val response = request?.execute()
                // A null or unsuccessful response, or any exception below, ends the thread without
                // calling either callback.
                if(response != null && response.isSuccessful) {
                    val body = response.body()
                    val inputStream = body?.byteStream()
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    var line: String?
                    var streamUrlList: MutableList<String> = mutableListOf()
                    line = reader.readLine()
                    // Only lines holding a stream link are kept from the M3U file
                    while (line != null) {
                        if(line!!.startsWith("http://") || line!!.startsWith("https://")) streamUrlList.add(line!!)
                        line = reader.readLine()
                    }
                    // The station is updated before the empty check, so a failed parse still
                    // leaves an empty list on it.
                    station.streamUrlList = streamUrlList
                    // Links read from the playlist are marked as direct streams.
                    station.hasNestedStreamUrl = false
                    reader.close()
                    inputStream?.close()
                    if(streamUrlList.isEmpty()) {
                        L.e("M3U: Parsing success, but no station link was found!")
                        callback.onFailedParseM3UStation()
                    }
                    else {
                        L.d("M3U: File parsed for " + station.name + ".  Number of found streams: " + streamUrlList.size)
                        callback.onStationM3UParsingReady(station)
                    }
                }
            }catch (ex: Exception){
                L.e(ex)
            }
        }
    }

    interface Callback {
        fun onStationM3UParsingReady(station: Station)
        fun onFailedParseM3UStation()
    }
}
