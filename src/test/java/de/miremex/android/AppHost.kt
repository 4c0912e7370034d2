package de.miremex.android

import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.miremex.android.service.Data
import de.miremex.android.service.PlayerService
import de.miremex.android.service.stations.ReloadStationsEvent
import de.miremex.stubs.shoutcast.ShoutcastStandIn
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.squareup.picasso.PicassoProvider
import org.robolectric.util.ReflectionHelpers
import java.nio.file.Paths
import java.time.Duration

/**
 * The host's part, as Android does it on a phone: starts MainActivity, creates PlayerService and
 * hands its binder to the activity's bindService, and runs the main looper through the app's delays.
 * The SHOUTcast stand-in (stubs/shoutcast) is started once and the app's "shoutcast.url" setting
 * points at it.
 */
object AppHost {
    private var standIn: ShoutcastStandIn? = null
    val server: ShoutcastStandIn
        get() = standIn ?: ShoutcastStandIn.start(0, Paths.get("stubs/shoutcast/stations.json")).also {
            standIn = it
            System.setProperty("shoutcast.url", it.baseUrl())
        }

    /** Runs [block] with the directory down (nothing listens on its port), then serves again on that port. */
    fun serverDown(block: () -> Unit) {
        val port = server.port()
        server.stop()
        try {
            block()
        } finally {
            standIn = ShoutcastStandIn.start(port, Paths.get("stubs/shoutcast/stations.json"))
        }
    }

    /** Set when PlayerService announces the start's station sync has answered. */
    @Volatile private var synced = false

    @Subscribe
    fun onEvent(event: ReloadStationsEvent) {
        synced = true
    }

    lateinit var activity: ActivityController<MainActivity>
    lateinit var service: ServiceController<PlayerService>

    /** Starts MainActivity, from [saved] state as Android does in a new process when it is given. */
    fun launch(saved: Bundle? = null): MainActivity {
        server
        // A new process starts without the stations, title and sticky events of the last one.
        Data.loadedStations.clear()
        Data.currentTitleInfo = null
        EventBus.getDefault().removeAllStickyEvents()
        synced = false
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Host configuration: Robolectric's MediaPlayer needs media info for every data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        registerMpegDecoder()
        // Android creates the image loader's provider from the library's manifest; this host does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The binder is handed over before onCreate binds; the service is created after it, as it
        // reads the station that MainActivity.onCreate sets.
        service = Robolectric.buildService(PlayerService::class.java)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java), service.get().onBind(Intent()))
        activity = Robolectric.buildActivity(MainActivity::class.java).create(saved)
        service.create()
        activity.start().resume().visible()
        idle(0)
        return activity.get()
    }

    /**
     * Host configuration: ExoPlayer decodes the radio's MP3 through MediaCodec, which has no codecs
     * here; this decoder turns each frame into a buffer of PCM silence.
     */
    fun registerMpegDecoder() {
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
            .build())
        ShadowMediaCodec.addDecoder("host.mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4608) { _, out ->
            out.position(out.limit())
        })
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Runs the main looper for [ms] of app time, letting worker threads answer in between. */
    fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        do {
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(minOf(left, 100)))
            left -= 100
        } while (left > 0)
        looper.idle()
    }

    /** Past the consent screen and the splash delays, as a first-time user taps Accept. */
    fun launchAccepted(): MainActivity {
        val main = launch()
        idle(1200)
        main.findViewById<View>(R.id.btnAccept).performClick()
        idle(1200 + 2100)
        // The first station sync has answered (from the directory, or the cached or bundled list).
        check(until { synced }) { "the start's station sync never answered" }
        idle(100)
        return main
    }

    /**
     * Draws the window once at the current app time, as the display draws a frame. Robolectric draws
     * none by itself (its window has no valid surface), so only here does a view learn its drawn size
     * (the crossfader's range) and a view animation (the grid's enter animation) advance.
     */
    fun frame(canvas: Canvas? = null) {
        val root = activity.get().window.decorView
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        root.draw(canvas ?: Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** Taps the view [id] of the running activity, as a user does, and lets the app answer for [ms]. */
    fun tap(id: Int, ms: Long = 300) {
        activity.get().findViewById<View>(id).performClick()
        idle(ms)
    }

    fun stop() {
        activity.pause().stop().destroy()
        service.destroy()
    }

    /** The texts a user sees on the screen, top to bottom. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
