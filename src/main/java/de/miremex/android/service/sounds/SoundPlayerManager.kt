/*
 * Keeps one SoundPlayer per sound id for the sounds that follow the faders, and drives them from
 * EventBus SoundEvents received on the main thread. A click starts or resumes a player, and a stop
 * click stops it and drops it from the map. Volume and mute events rescale every tracked player to
 * a 0–1 level. Players report back through SoundPlayer.Callback: on playing, the manager posts a
 * start event; otherwise it drops the player and posts an end event, each carrying whether any
 * tracked sound remains. Extra sounds play at full volume outside the map, so fader and mute
 * events never reach them.
 */
package de.miremex.android.service.sounds

import android.content.Context

import de.miremex.android.main.L
import de.miremex.android.main.events.ShowFaderAnimationEvent
import de.miremex.android.main.getSoundVolumeInPercent
import de.miremex.android.main.radio.player.SoundPlayer
import de.miremex.android.main.sounds.JahSoundsManager
import de.miremex.android.main.sounds.events.JahEndPlaySoundEvent
import de.miremex.android.main.sounds.events.JahSoundClickedEvent
import de.miremex.android.main.sounds.events.JahSoundStopClickedEvent
import de.miremex.android.main.sounds.events.JahStartPlaySoundEvent
import de.miremex.android.main.sounds.events.MuteSoundsEvent
import de.miremex.android.main.sounds.events.PlaySoundEvent
import de.miremex.android.main.sounds.events.SoundEvent
import de.miremex.android.main.sounds.events.SoundPlayerUpdateVolumeEvent
import de.miremex.android.main.sounds.model.Sound
import de.miremex.android.service.Data

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SoundPlayerManager(val context: Context) : SoundPlayer.Callback {

    /**
     * Keyed by Sound.id, so there is at most one tracked player per sound; an entry stays until a
     * stop click or a non-playing state callback removes it.
     */
    private var soundPlayerMap = mutableMapOf<Int, SoundPlayer>()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SoundEvent) {
        // SoundEvent subtypes not listed here fall through the when and are ignored.
        when (event) {
            is JahSoundStopClickedEvent -> {
                stopSound(event.sound)
            }
            is JahSoundClickedEvent -> {
                playSound(event.sound)
            }
            is PlaySoundEvent -> {
                playExtraSound(event.sound)
            }
            is SoundPlayerUpdateVolumeEvent -> {
                updateSoundPlayerVolume(event.volumePerCent)
            }
            is MuteSoundsEvent -> {
                muteAllSounds(event.mute)
            }
        }
    }

    // Play first sound from notification player
    fun playFirstSound() {
        val firstSound = JahSoundsManager.getAllOrderedSounds(context).firstOrNull()
        if (firstSound != null) {
            playSound(firstSound)
        }
        else {
            L.e("Cannot play sound from notification player. No sounds in list!")
        }
    }

    fun playSound(sound: Sound) {

        // Sound already in soundPlayerMap
        if (soundPlayerMap.containsKey(sound.id)) {
            soundPlayerMap[sound.id]?.playSound()
        }
        // Sound currently not playing -> Create new SoundPlayer
        else {
            // Passes this manager as the callback so that state changes update the map and post
            // events; no playSound call is made on the new player here.
            val player = SoundPlayer(context, sound, this)
            soundPlayerMap[sound.id] = player

            // The fader position maps to a percent, which is scaled to 0..1; e.g. 15 percent gives
            // 0.15, which is under 0.2, so the quiet-sounds fader animation is posted, while 20
            // gives exactly 0.2 and posts nothing.
            val volume = getSoundVolumeInPercent(Data.faderPosition).toFloat() / 100
            player.setVolume(volume, volume)

            if (volume < 0.2f) {
                EventBus.getDefault().post(ShowFaderAnimationEvent(ShowFaderAnimationEvent.FaderAnimation.SOUNDS_QUIET))
            }
        }
    }

    private fun stopSound(sound: Sound) {
        if (soundPlayerMap.containsKey(sound.id)) {

            // Stop player and remove it from map
            soundPlayerMap[sound.id]?.stop()
            soundPlayerMap.remove(sound.id)

            // Send event to inform other components
            EventBus.getDefault().post(JahEndPlaySoundEvent(sound, isSoundPlaying()))
        }
    }

    fun stopAllSounds() {
        L.d("Stop all sounds in Sound player manager!")
        // Only stops each player; this method itself removes no entries from the map.
        soundPlayerMap.values.forEach {
            it.stop()
        }
    }

    private fun muteAllSounds(mute: Boolean) {
        // Mute all sounds in players
        if (mute) {
            // Muting sets 0, while unmuting recomputes the level from the current fader position
            // rather than restoring a saved value.
            updateSoundPlayerVolume(0)
        }
        // Unmute all sounds in players
        else {
            updateSoundPlayerVolume(getSoundVolumeInPercent(Data.faderPosition))
        }
    }

    // Play sound not included for faders
    private fun playExtraSound(sound: Sound) {
        // Built without passing this manager as the callback and never stored, so its state
        // changes post no events here and it ignores volume and mute updates.
        val player = SoundPlayer(context, sound)
        player.setVolume(1f, 1f)
        player.playSound()
    }


    private fun isSoundPlaying() : Boolean {
        return soundPlayerMap.isNotEmpty()
    }

    fun isSoundPlaying(sound: Sound) : Boolean {
        return soundPlayerMap.containsKey(sound.id)
    }


    override fun onSoundPlayerStateChange(player: SoundPlayer) {
        if (player.state.isPlaying()) {
            // The flag reflects the map, which already holds a player created by playSound,
            // because playSound stored it at creation.
            EventBus.getDefault().post(JahStartPlaySoundEvent(player.sound, isSoundPlaying()))
        }
        else {
            // Any non-playing state removes the entry, so the next click for this sound builds a
            // fresh player.
            soundPlayerMap.remove(player.sound.id)
            EventBus.getDefault().post(JahEndPlaySoundEvent(player.sound, isSoundPlaying()))
        }
    }

    // When faders position move, we have to decrease or increase sound volume in current running player
    private fun updateSoundPlayerVolume(volumePerCent: Int) {
        // E.g. 50 percent gives 0.5 on both channels; only players in the map are affected.
        val volume = volumePerCent.toFloat() / 100
        soundPlayerMap.entries.forEach {
            it.value.setVolume(volume, volume)
        }
    }
}
