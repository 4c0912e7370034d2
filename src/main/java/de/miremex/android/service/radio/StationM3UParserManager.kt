package de.miremex.android.service.radio

import de.miremex.android.api.ShoutCastAPI
import de.miremex.android.api.model.Station
import de.miremex.android.main.L
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class StationM3UParserManager {

    private var station: Station? = null
    /**
     * Handle of the most recent worker; interrupting it only sets the flag that the worker checks
     * at fixed points.
     */
    private var parseM3UThread: Thread? = null

    fun cancel() {
        parseM3UThread?.interrupt()
    }

    /**
     * Callbacks run on the worker thread, not on the caller's. A failed request calls
     * onFailedParseM3UStation; a cancelled lookup calls neither.
     */
    fun extractM3UFileForStation(callback: Callback, station: Station){
        // Interrupting before the handle is replaced makes the earlier lookup's later interruption
        // checks suppress its result.
        parseM3UThread?.interrupt()
        this.station = station
        tuneInStationAndGetM3UFile(station, callback)
    }

    private fun tuneInStationAndGetM3UFile(station: Station, callback: Callback){
        parseM3UThread = thread {
            L.d("M3U: tune in  " + station.name)
            // A fresh client and Retrofit instance are built for every lookup, and the call runs
            // synchronously with execute() because it is already off the caller's thread.
            val okHttpClient = OkHttpClient()
            val retrofit = Retrofit.Builder()
                .baseUrl( de.miremex.android.BuildConfig.SHOUTCAST_TUNEIN_URL )
                .client( okHttpClient )
                .build()
            val service = retrofit.create(ShoutCastAPI::class.java)
            val request = service.getStationM3U( station.stationId )
            var response: retrofit2.Response<okhttp3.ResponseBody>? = null
            try {
                response = request?.execute()
                // A null or unsuccessful response, or any exception below, ends in
                // onFailedParseM3UStation unless the lookup was cancelled.
                if(response != null && response.isSuccessful) {
                    val body = response.body()
                    val inputStream = body?.byteStream()
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    var line: String?
                    var streamUrlList: MutableList<String> = mutableListOf()
                    line = reader.readLine()
                    // Only lines holding a stream link are kept from the M3U file
                    while (line != null) {
                        // '#EXTINF' and blank lines are dropped; nothing is trimmed, so a link
                        // with leading spaces is dropped too.
                        if(line.startsWith("http://") || line.startsWith("https://")) streamUrlList.add(line)
                        line = reader.readLine()
                    }
                    // This return comes before the Station is modified, so a cancelled lookup
                    // neither changes it nor calls back.
                    if (Thread.currentThread().isInterrupted) return@thread
                    // The passed-in Station is changed in place and then handed back through
                    // onStationM3UParsingReady.
                    station.streamUrlList = streamUrlList
                    station.hasNestedStreamUrl = false
                    reader.close()
                    inputStream?.close()
                    // A successful response whose playlist holds only comment lines gives an empty
                    // list and is reported as a failure.
                    if(streamUrlList.isEmpty()) {
                        L.e("M3U: Parsing success, but no station link was found!")
                        callback.onFailedParseM3UStation()
                    }
                    else {
                        L.d("M3U: File parsed for " + station.name + ".  Number of found streams: " + streamUrlList.size)
                        callback.onStationM3UParsingReady(station)
                    }
                } else if (!Thread.currentThread().isInterrupted) callback.onFailedParseM3UStation()
            }catch (ex: Exception){
                L.e(ex)
                if (!Thread.currentThread().isInterrupted) callback.onFailedParseM3UStation()
            } finally {
                // Runs on every path, including the cancelled return and exceptions, so the
                // response body is always released.
                response?.body()?.close()
            }
        }
    }

    interface Callback {
        fun onStationM3UParsingReady(station: Station)
        fun onFailedParseM3UStation()
    }
}
