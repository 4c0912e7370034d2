/*
 * Polls a station's stream for its ICY StreamTitle every thirty seconds and stores clean titles in
 * Data.currentTitleInfo. Each timer tick opens a fresh HTTP connection on a new thread, reads up
 * to and through the first metadata block, parses it into key/value pairs and closes the response.
 * Polling ends when cancelRequestingCurrentTitle is called, when any exception is thrown in the
 * worker, or after two titles fail isCleanCurrentTitle. In the last case the class also posts
 * IcyMetaStoppedEvent, which the notification turns into its stopped text.
 */
package de.miremex.android.service.radio

import de.miremex.android.main.L
import de.miremex.android.main.isCleanCurrentTitle
import de.miremex.android.service.Data
import de.miremex.android.service.radio.events.update.IcyMetaStoppedEvent
import de.miremex.android.service.radio.model.BaseStation

import java.io.InputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus

class IcyStreamManager {

    private var updateTimer: Timer? = null
    /**
     * Shared by every tick and every station request of this instance, so invalid titles from
     * different stations add up.
     */
    private var invalidCounter = 0

    /**
     * Used both as the network timeout and as the polling period, so one request can run for up to
     * a full period.
     */
    private val timeOutInSeconds = 30L
    private val timeOutInMillis = 1000L * timeOutInSeconds

    fun requestIcyMetaData(station: BaseStation) {
        L.d("Starting IcyStreamManager ")
        // Stops the previous station's timer and thread before a new timer starts, so only one
        // polling loop runs at a time.
        cancelRequestingCurrentTitle()
        updateTimer = Timer()
        updateTimer?.schedule(object : TimerTask() {
            override fun run() {
                startIcyStreamRequest(station)
            }
        }, 0, timeOutInMillis)
    }

    fun cancelRequestingCurrentTitle() {
        // Only the most recent worker thread is interrupted. The timer cancel stops any further
        // ticks.
        if (icyStreamThread != null) {
            L.d("Stopping current title update for stream")
            icyStreamThread!!.interrupt()
        }
        updateTimer?.cancel()
    }

    private var icyStreamThread: Thread? = null
    private fun startIcyStreamRequest(station: BaseStation) {
        if (invalidCounter >= 2) {
            L.d("Received 2 invalid stream titles. Aborting...")
            cancelRequestingCurrentTitle()
            EventBus.getDefault().post(IcyMetaStoppedEvent())
            return
        }

        // A new thread is started on each tick. icyStreamThread is overwritten, so an earlier
        // worker that is still running is no longer reachable.
        icyStreamThread = thread {
            try {
                // The Icy-MetaData header asks the server to interleave metadata blocks into the
                // audio bytes.
                val request = Request.Builder()
                    .url(station.getStreamUrl())
                    .addHeader("Icy-MetaData", "1")
                    .addHeader("Connection", "close")
                    .build()

                val client: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(timeOutInSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeOutInSeconds, TimeUnit.SECONDS)
                    .readTimeout(timeOutInSeconds, TimeUnit.SECONDS)
                    .build()

                val response = client.newCall(request).execute()
                val inputStream = response.body()?.byteStream()
                // A non-numeric header makes toInt throw. The outer catch then cancels polling
                // altogether.
                val metaDataOffset = response.header("icy-metaint", "4080")?.toInt()

                if (inputStream == null || metaDataOffset == null) {
                    L.w("Cannot get Icy Meta Data for ${station.stationName} offset=${metaDataOffset}")
                    return@thread
                }

                val newStreamString = getCurrentTitleFromInputStream(inputStream, metaDataOffset)
                response.close()

                if (newStreamString != null) {
                    if (isCleanCurrentTitle(newStreamString)) {
                        Data.currentTitleInfo = newStreamString
                    } else {
                        invalidCounter++
                        L.d("Found invalid stream title: $newStreamString")
                    }
                } else {
                    L.w("IcyMetaData cannot read title info from null")
                }
            } catch (e: Exception) {
                L.e(e)
                // Any failure, such as a timeout, a bad URL or a parse error, ends polling for
                // this station.
                cancelRequestingCurrentTitle()
            }
        }
    }


    /**
     * Use metaDataOffset to find the StreamTitle Value.
     */
    private fun getCurrentTitleFromInputStream(
        inputStream: InputStream,
        metaDataOffset: Int
    ): String? {
        // Reads byte by byte. Byte number metaDataOffset+1 holds the block length in 16-byte
        // units, and the bytes after it are collected. For example, with offset 8000 and length
        // byte 2, bytes 8002 to 8033 are collected, skipping zero bytes, and the loop breaks at
        // byte 8033. A length byte of 0 breaks at once and gives no title.
        try {
            var i = inputStream.read()
            // Until the length byte arrives, this starting value keeps the break condition false.
            var metaDataLength = 4080
            var bytesBeforeEncounteringMetaData = 0
            val metaDataStringBuffer = StringBuilder()
            while (i != -1) {
                bytesBeforeEncounteringMetaData++

                if (bytesBeforeEncounteringMetaData == metaDataOffset + 1) {
                    metaDataLength = i * 16
                }
                if (bytesBeforeEncounteringMetaData > metaDataOffset + 1
                    && bytesBeforeEncounteringMetaData <= (metaDataOffset + metaDataLength + 1) && i != 0) {
                    metaDataStringBuffer.append(i.toChar())
                }

                if (bytesBeforeEncounteringMetaData > metaDataOffset + metaDataLength) break
                i = inputStream.read()
            }

            val metaString = metaDataStringBuffer.toString()

            val metaMap = parseMetaStringToMap(metaString)

            return metaMap["StreamTitle"]

        } catch (ex: Exception) {
            L.w("Error on stream url parsing -> ${ex.localizedMessage}")
            return null
        }
    }

    /**
     * Convert a metaString to a map.
     */
    private fun parseMetaStringToMap(metaString: String): Map<String, String> {
        val metaMap = HashMap<String, String>()
        // For example, "StreamTitle='A - B';StreamUrl='';" splits into two pairs. A part whose
        // value contains a single quote fails the pattern and is left out of the map.
        val metaParts = metaString.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val pattern = Pattern.compile("^([a-zA-Z]+)='([^']*)'$")
        for (metaPart in metaParts) {
            val matcher: Matcher = pattern.matcher(metaPart)
            if (matcher.find()) {
                metaMap[matcher.group(1).trim()] = matcher.group(2).trim()
            }
        }
        return metaMap
    }
}
