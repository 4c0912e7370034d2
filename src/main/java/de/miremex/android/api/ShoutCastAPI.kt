package de.miremex.android.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Tune-in host of the SHOUTcast directory. The M3U playlist lists the stream links of a station.
 */
interface ShoutCastAPI {
    @GET("sbin/tunein-station.m3u")
    fun getStationM3U(@Query("id") stationId: String): Call<ResponseBody>?
}
