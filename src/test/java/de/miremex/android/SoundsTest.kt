/*
 * Tests the sound grid, edit mode, sounds the user picks, and the crossfader by driving
 * MainActivity's views under Robolectric. The helpers read the grid's RecyclerView children in
 * adapter order, find buttons by their title text, and replay finger gestures as synthetic
 * MotionEvents. started stores the activity and makes every ShadowMediaPlayer report a 10 s
 * duration. restart relaunches the app to check what persists across starts. setUp resets the
 * shared Data fields that tests read and change directly.
 */
package de.miremex.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.User
import de.miremex.android.main.radio.player.ui.SoundButton
import de.miremex.android.main.sounds.JahSoundsManager
import de.miremex.android.main.sounds.mixer.JahUpdateVolumeFromFader
import de.miremex.android.main.sounds.model.Sound
import de.miremex.android.main.sounds.model.UserSound
import de.miremex.android.service.Data
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayInputStream

/** Jobs 2 to 5: the sound grid, edit mode, own sounds and the mixer, through MainActivity's views. */
@RunWith(RobolectricTestRunner::class)
class SoundsTest {
    /**
     * These are the bundled sounds in grid order; pages are asserted as slices of this list, six
     * per page on the 3-row small screen.
     */
    private val bundled = listOf("air horn", "bass drop", "yeah", "laser", "drum loop", "big dog", "boing",
        "scratch", "dub chord", "explosion", "bell", "hey", "rewind", "snare roll", "cat")
    /**
     * Set by started, which every test must call before any helper touches views.
     */
    private lateinit var main: MainActivity

    /**
     * Puts the grid on the first page with the fader centred at 50, and the page count at 3, the
     * value the grid-size test records as its first entry.
     */
    @Before
    fun setUp() {
        Data.selectedPage = 0
        Data.faderPosition = 50
        Data.numberOfPages = 3
    }

    /**
     * EventBus subscriber that records every radio volume percent the fader publishes. Register it
     * before moving the fader and unregister it afterwards.
     */
    class RadioVolumes {
        val values = mutableListOf<Int>()
        @Subscribe fun onEvent(event: JahUpdateVolumeFromFader) { values += event.volumePerCent }
    }

    @After
    fun tearDown() = AppHost.stop()

    private fun grid() = main.findViewById<RecyclerView>(R.id.rvSounds)
    /**
     * childCount covers only attached rows, so this lists the buttons on screen. Sorting by
     * adapter position gives grid order whatever order the views were attached in. The cast fails
     * if a child is not a SoundButton.
     */
    private fun buttons() = grid().let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { rv.getChildAdapterPosition(it) }.map { it as SoundButton }
    }
    private fun names() = buttons().map { it.findViewById<TextView>(R.id.tvSoundTitle).text.toString() }
    /**
     * Throws NoSuchElementException when no visible button has this title.
     */
    private fun button(name: String) = buttons().first { it.findViewById<TextView>(R.id.tvSoundTitle).text == name }
    /**
     * Looks the sound up in the manager's full ordered list, not just the visible page.
     */
    private fun sound(name: String) = JahSoundsManager.getAllOrderedSounds(main).first { it.name == name }
    /**
     * Needs the activity's service; the !! throws while it is null.
     */
    private fun playing(sound: Sound) = main.service!!.soundPlayerManager.isSoundPlaying(sound)
    private fun view(id: Int) = main.findViewById<View>(id)
    /**
     * Clicks, then idles. Callers pass a longer ms where an overlay must appear and 0 where they
     * inspect the result at once.
     */
    private fun tap(id: Int, ms: Long = 300) { view(id).performClick(); AppHost.idle(ms) }

    /** One finger gesture on [target]: down at (x, y), then [moves] (dx, dy) steps, then up. */
    private fun gesture(target: View, x: Float, y: Float, holdMs: Long = 0, moves: List<Pair<Float, Float>> = emptyList()) {
        // All events of the gesture share this down time; each event's own time is read when it is
        // sent.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, dx: Float, dy: Float) =
            target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx, y + dy, 0))
        send(MotionEvent.ACTION_DOWN, 0f, 0f)
        AppHost.idle(holdMs)
        // Idling after each move lets work posted by that move run before the next event.
        moves.forEach { (dx, dy) -> send(MotionEvent.ACTION_MOVE, dx, dy); AppHost.idle(0) }
        // The up event lands where the last move ended, or at the down point when there are no
        // moves, so a plain tap has no offset.
        moves.lastOrNull().let { send(MotionEvent.ACTION_UP, it?.first ?: 0f, it?.second ?: 0f) }
        AppHost.idle(0)
    }
    /**
     * Dispatches to the grid, not to the button, at the button's centre. left and top are relative
     * to the RecyclerView, so they are already grid coordinates.
     */
    private fun touchSound(name: String) = button(name).let { gesture(grid(), it.left + it.width / 2f, it.top + it.height / 2f) }

    /** Host configuration: sounds of 10 s, so a touched sound still plays while the test looks. */
    private fun started(activity: MainActivity) {
        main = activity
        // ShadowMediaPlayer.MediaInfo takes the duration and the preparation delay, so every
        // player reports 10 000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    }

    private fun restart() {
        AppHost.stop()
        // Uses launch rather than launchAccepted, so what the grid shows comes from what the
        // previous run stored. The 2100 ms idle gives the start time to finish.
        started(AppHost.launch())
        AppHost.idle(2100)
    }

    @Test
    @Config(qualifiers = "w200dp-h640dp")
    fun gridPlaysOnTouchStopsOnLongPressAndPagesWrapAround() {
        started(AppHost.launchAccepted())
        // 3 rows of 2 on this screen: 15 sounds need 3 pages, the last with 3 empty slots.
        assertEquals(bundled.take(6), names())
        // There are three page indicators, one per page of six.
        assertEquals(listOf("1", "2", "3"), AppHost.visibleTexts(view(R.id.rvPages)))
        touchSound("yeah")
        assertTrue(playing(sound("yeah")))
        assertTrue(view(R.id.ivSoundVolumeMute).isShown)
        // A long press on the button's animation view stops the sound that the touch started.
        button("yeah").findViewById<View>(R.id.animationView).performLongClick()
        AppHost.idle(0)
        assertFalse(playing(sound("yeah")))

        tap(R.id.ivPageRight)
        assertEquals(bundled.subList(6, 12), names())
        // The third page indicator jumps straight to the last page.
        main.findViewById<RecyclerView>(R.id.rvPages).getChildAt(2).performClick()
        AppHost.idle(300)
        assertEquals(bundled.subList(12, 15) + listOf("+", "+", "+"), names())
        // Going right from the last page wraps to the first, and going left from the first wraps
        // back to the last.
        tap(R.id.ivPageRight)
        assertEquals(bundled.take(6), names())
        tap(R.id.ivPageLeft)
        assertEquals(bundled.subList(12, 15) + listOf("+", "+", "+"), names())

        // The last slot is an empty "+" slot; clicking it opens the add-sound screen with the
        // device pick button.
        buttons().last().findViewById<View>(R.id.animationView).performClick()
        AppHost.idle(500)
        assertTrue(view(R.id.btnPickSoundFromDevice).isShown)
    }

    @Test
    fun pickedFileBecomesANewSoundThatPlaysAndStaysAfterRestart() {
        started(AppHost.launchAccepted())
        // ivSettingsRight enters edit mode, where the add-sound button is.
        tap(R.id.ivSettingsRight)
        tap(R.id.btnEditAddSound, 500)
        val error = main.findViewById<TextView>(R.id.tvAddSoundError)
        // Taps the pick button and checks that the launched intent asks for audio documents. It
        // then delivers the given result to the activity as if the picker had returned.
        fun pick(resultCode: Int, result: Intent?) {
            tap(R.id.btnPickSoundFromDevice, 0)
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            assertEquals("audio/*", started.intent.type)
            shadowOf(main).receiveResult(started.intent, resultCode, result)
            AppHost.idle(300)
        }
        // A cancel shows an error. An OK result without a data URI cannot be opened and keeps the
        // save button hidden.
        pick(Activity.RESULT_CANCELED, null)
        assertTrue(error.isShown)
        assertTrue(error.text.contains("canceled"))
        pick(Activity.RESULT_OK, Intent())
        assertTrue(error.text.contains("Could not open sound file"))
        assertFalse(view(R.id.btnSaveSound).isShown)

        // Registering 64 zero bytes lets the content resolver open this URI. The name field is
        // then asserted to be prefilled as my_beat.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/my_beat.wav")
        shadowOf(main.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(64)))
        pick(Activity.RESULT_OK, Intent().setData(uri))
        val name = main.findViewById<EditText>(R.id.etSoundName)
        assertEquals("my_beat", name.text.toString())
        // An empty name is refused and nothing is stored.
        name.setText("")
        tap(R.id.btnSaveSound, 0)
        assertEquals("Enter name for sound", error.text.toString())
        assertTrue(Data.user.userSounds.isEmpty())

        name.setText("Beat")
        tap(R.id.btnSaveSound, 600)
        // The saved sound goes to the front of the grid and starts playing. It stays first after
        // edit mode closes and after a restart, still pointing at the picked URI.
        assertEquals(listOf("Beat") + bundled.take(4), names().take(5))
        assertTrue(playing(sound("Beat")))
        assertEquals(uri.toString(), (sound("Beat") as UserSound).uriString)
        tap(R.id.btnEditClose)
        assertEquals(listOf("Beat") + bundled.take(4), names().take(5))
        restart()
        assertEquals(listOf("Beat") + bundled.take(4), names().take(5))
        touchSound("Beat")
        assertTrue(playing(sound("Beat")))
    }

    @Test
    fun editModeReordersByDragAndTheOrderSurvivesARestart() {
        started(AppHost.launchAccepted())
        tap(R.id.ivSettingsRight)
        assertTrue(view(R.id.editMenuView).isShown)
        assertFalse(view(R.id.pagerIndexView).isShown)
        // Long press the first sound, then drag it down over the second (one column holds 3 rows).
        val first = buttons()[0]
        // Ten moves of 0.15 button heights each carry the finger 1.5 button heights down from the
        // first button's centre.
        val steps = (1..10).map { 0f to it * first.height * 0.15f }
        // Holding 700 ms before the first move makes the touch a long press, which starts the
        // drag.
        gesture(grid(), first.left + first.width / 2f, first.top + first.height / 2f, 700, steps)
        AppHost.idle(500)
        // Only the first two sounds swap; the rest keep bundled order, and after the restart the
        // whole grid still does.
        assertEquals(listOf("bass drop", "air horn", "yeah"), names().take(3))
        tap(R.id.btnEditClose)
        assertTrue(view(R.id.pagerIndexView).isShown)
        assertFalse(view(R.id.editMenuView).isShown)

        restart()
        assertEquals(listOf("bass drop", "air horn") + bundled.drop(2), names())
    }

    @Test
    @Config(qualifiers = "w200dp-h640dp")
    fun ownSoundsStoredByTheUserCanBeDeletedInEditModeAndBackLeavesIt() {
        // Stores a user with consent version 1 and one own sound before launch, so the app starts
        // with that data already saved.
        SharedPrefs.saveUser(RuntimeEnvironment.getApplication(), User(acceptedDsvgoVersion = 1,
            userSounds = mutableListOf(UserSound(77, "mine", "content://media/external/audio/77"))))
        started(AppHost.launch())
        AppHost.idle(2100)
        assertEquals(listOf("mine") + bundled.take(5), names())
        tap(R.id.ivSettingsRight)
        // Edit mode puts all 16 sounds (15 bundled plus "mine") in one adapter, while normal mode
        // holds one page of 6.
        assertEquals(16, grid().adapter!!.itemCount)
        // Only own sounds show a delete button.
        assertFalse(button("air horn").findViewById<View>(R.id.btnDeleteSound).isShown)
        button("mine").findViewById<View>(R.id.btnDeleteSound).performClick()
        AppHost.idle(500)
        assertEquals(bundled.take(6), names().take(6))

        // Back leaves edit mode, and the adapter returns to one page of 6.
        main.onBackPressed()
        AppHost.idle(300)
        assertEquals(6, grid().adapter!!.itemCount)
        restart()
        assertTrue(Data.user.userSounds.isEmpty())
        assertEquals(bundled.take(6), names())
    }

    @Test
    @Config(qualifiers = "w200dp-h640dp")
    fun gridSizeButtonsClampRowsAndPagesFollowAndHelpAndHintShow() {
        started(AppHost.launchAccepted())
        tap(R.id.ivSettingsRight)
        val smaller = view(R.id.btnEditLessGrid)
        val larger = view(R.id.btnEditMoreGrid)
        // Rows give the button height; the width is filled with as many columns as fit, one more
        // for the rest. The grid is 382 px high, so rows go from 3 up to 382 / 48 = 7.
        val pages = mutableListOf(Data.numberOfPages)
        // Five clicks take the rows from 3 to the clamp of 7, which disables the larger button.
        // The recorded pages drop from 3 to 2 and stay at 1 from 5 rows on.
        repeat(5) { larger.performClick(); AppHost.idle(300); pages += Data.numberOfPages }
        assertEquals(7, Data.user.columnRowCount)
        assertEquals(listOf(3, 2, 1, 1, 1, 1), pages)
        assertFalse(larger.isEnabled)
        assertTrue(smaller.isEnabled)
        // Five clicks on the smaller button bring the grid back to the lower clamp of 3 rows and 3
        // pages.
        repeat(5) { smaller.performClick(); AppHost.idle(300) }
        assertEquals(3, Data.user.columnRowCount)
        assertEquals(3, Data.numberOfPages)
        assertFalse(smaller.isEnabled)
        assertTrue(larger.isEnabled)

        // The hint shows a text starting with the order message. Help shows a tutorial button that
        // plays the first bundled sound on click and stops it on long press.
        tap(R.id.btnEditReOrderHint)
        assertTrue(AppHost.visibleTexts(main.window.decorView).any { it.startsWith("Change order of sounds") })
        tap(R.id.btnEditHelp, 500)
        val tutorial = main.findViewById<SoundButton>(R.id.btnTutorialSoundButton)
        assertTrue(tutorial.isShown)
        tutorial.findViewById<View>(R.id.animationView).performClick()
        AppHost.idle(0)
        assertTrue(playing(sound("air horn")))
        tutorial.findViewById<View>(R.id.animationView).performLongClick()
        assertFalse(playing(sound("air horn")))
    }

    @Test
    fun crossfaderSetsRadioAndSoundVolumesAndMuteIsHeld() {
        started(AppHost.launchAccepted())
        // Collects every media player created from here on, so right after a sound is touched, the
        // last entry is that sound's player.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val radio = RadioVolumes()
        val radioVolumes = radio.values
        EventBus.getDefault().register(radio)
        try {
            // Runs a frame before widths are read, so the handle and its parent have been laid
            // out.
            AppHost.frame()
            val handle = view(R.id.bgCrossfader)
            // range is how far the handle can travel: the parent's width minus the handle's.
            // Moving by range / 4 takes the position from 50 to 75.
            val range = (handle.parent as View).width - handle.width
            // The handle starts in the middle; dragging it right by a quarter of its range gives 75 %.
            gesture(handle, 10f, 10f, moves = listOf(range / 4f to 0f))
            assertEquals(75, Data.faderPosition)
            // Each side ramps over half the travel. At 75 the radio gets 100 and a sound plays at
            // 0.5; at 100 sounds drop to 0; at 0 the radio is at 0 and sounds are at 1.
            assertEquals(100, radioVolumes.last())
            touchSound("laser")
            val laser = players.last()
            assertEquals(0.5f, laser.leftVolume)

            val mute = view(R.id.ivSoundVolumeMute)
            assertTrue(mute.isShown)
            val down = SystemClock.uptimeMillis()
            // Mute acts only while held: the down event sets the sound's volume to 0, and the up
            // event restores 0.5.
            mute.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            assertEquals(0f, laser.leftVolume)
            mute.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5f, 5f, 0))
            assertEquals(0.5f, laser.rightVolume)

            // Far right: sounds below 20 % start the hint that points the fader back.
            gesture(handle, 10f, 10f, moves = listOf(range.toFloat() to 0f))
            assertEquals(100, Data.faderPosition)
            assertEquals(0f, laser.leftVolume)
            assertFalse(view(R.id.ivErrorArrowRadio).isShown)
            // Playing a sound while sounds are at 0 shows the arrow toward the radio side; moving
            // the fader hides it again.
            touchSound("bell")
            assertTrue(view(R.id.ivErrorArrowRadio).isShown)
            // -2 × range overshoots the left end, and the position clamps to 0.
            gesture(handle, 10f, 10f, moves = listOf(-2f * range to 0f))
            assertFalse(view(R.id.ivErrorArrowRadio).isShown)
            assertEquals(0, Data.faderPosition)
            assertEquals(0, radioVolumes.last())
            assertEquals(1f, laser.leftVolume)
        } finally {
            // Unregisters even after a failed assertion, so the subscriber does not stay on the
            // default bus for later tests.
            EventBus.getDefault().unregister(radio)
        }
    }
}
